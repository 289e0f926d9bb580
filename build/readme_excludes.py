#!/usr/bin/env python3
# Writes README.md's generated list of files not compiling yet, from excludes.sh's error log.
import re,sys,os
os.chdir(sys.argv[1] if len(sys.argv)>1 else '.')
lines=open('target/excl-work/allerr.txt').read().split('\n')
first={}
for i,l in enumerate(lines):
    m=re.match(r'^src/main/java/(\S+\.java):\d+: error: (.*)',l)
    if not m or m.group(1) in first: continue
    msg=m.group(2)
    if 'cannot find symbol' in msg:
        sym=''; loc=''
        for j in range(i+1,min(i+6,len(lines))):
            mm=re.search(r'symbol:\s+(\w+) (\S+)',lines[j])
            if mm and not sym: sym=mm.group(2)
            ll=re.search(r'location:\s+(?:class|interface|variable \w+ of type) (\S+)',lines[j])
            if ll: loc=ll.group(1).split('.')[-1]
        msg='needs %s%s' % ((loc+'.' if loc and not sym[0].isupper() else ''), sym)
    elif 'does not exist' in msg:
        msg='needs '+msg.replace(' does not exist','')
    first[m.group(1)]=msg
ex=re.findall(r'<exclude>(.*?)</exclude>', open('pom.xml').read())
out=['<!-- generated list: each file still out, with the first thing javac misses in it -->']
for e in ex:
    out.append('- `%s`: %s' % (e, first.get(e,'a second copy or older-version class, see above')))
out.append('<!-- end of generated list -->')
s=open('README.md').read()
block='\n'.join(out)+'\n'
if '<!-- generated list' in s:
    s=re.sub(r'<!-- generated list.*?<!-- end of generated list -->\n', lambda m: block, s, flags=re.S)
else:
    s=s.rstrip('\n')+'\n\nNot compiling yet (the first missing class, member or symbol each waits on; most wait on a\nclass that is itself still out):\n\n'+block
open('README.md','w').write(s)
print(len(ex),'files listed')
