#!/bin/bash
# Usage: build/excludes.sh [repo dir]   (default: current dir)
# Recomputes the pom's exclude list: the files of src/main/java that compile (with stubs/ and R),
# found by compiling all and dropping files with errors until none are left.
# Writes the list into pom.xml and the first error of each left-out file to target/excluded-reasons.txt
set -u
cd "${1:-.}" || exit 2
top=$(pwd)
w=$top/target/excl-work; rm -rf "$w"; mkdir -p "$w/out"
if [ ! -f target/generated-sources/r/com/sonyericsson/conversations/R.java ] || [ src/main/res -nt target/resources.ap_ ] || [ pom.xml -nt target/resources.ap_ ]; then
  mvn -q -o generate-sources >/dev/null 2>&1 || mvn -q generate-sources || { echo "generate-sources failed"; exit 1; }
fi
[ -f target/cp.txt ] && [ target/cp.txt -nt pom.xml ] || mvn -q -o dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile >/dev/null 2>&1 || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile >/dev/null
# AAR classes from their jars, not target/classes (which may hold stale app classes)
AARJARS=$(for a in target/aar/*.aar; do n=$(basename "$a" .aar); [ -f target/aar-unpacked/$n/classes.jar ] && printf ':%s' "$top/target/aar-unpacked/$n/classes.jar"; done)
CP=$(tr ':' '\n' < target/cp.txt | grep -v '\.aar$' | paste -sd:)$AARJARS
find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null | sort > "$w/cur.txt"
: > "$w/reasons.txt"; : > "$w/allerr.txt"
for i in $(seq 1 40); do
  javac -nowarn -encoding UTF-8 -source 8 -target 8 -Xmaxerrs 100000 -proc:none -cp "$CP" -d "$w/out" @"$w/cur.txt" > "$w/err.txt" 2>&1
  cat "$w/err.txt" >> "$w/allerr.txt"
  grep -E '^[^ :]+\.java:[0-9]+: error' "$w/err.txt" | awk -F: '!seen[$1]++' >> "$w/reasons.txt"
  bad=$(grep -oE '^[^ :]+\.java:[0-9]+: error' "$w/err.txt" | cut -d: -f1 | sort -u)
  n=$(echo -n "$bad" | grep -c .)
  [ "$n" = 0 ] && break
  echo "$bad" | grep -v '^src/main/java/' | sed 's/^/NOT IN src\/main\/java (fix it): /'
  grep -vxF -f <(echo "$bad") "$w/cur.txt" > "$w/cur2.txt"; mv "$w/cur2.txt" "$w/cur.txt"
done
find src/main/java -name '*.java' | sort > "$w/all.txt"
grep -vxF -f "$w/cur.txt" "$w/all.txt" | sed 's|^src/main/java/||' > "$w/excl.txt"
cp "$w/reasons.txt" target/excluded-reasons.txt
python3 - "$w/excl.txt" <<'PY'
import re,sys
ex=[l.strip() for l in open(sys.argv[1]) if l.strip()]
s=open('pom.xml').read()
block="".join("            <exclude>%s</exclude>\n"%e for e in ex)
s=re.sub(r"          <excludes>\n.*?          </excludes>", lambda m:"          <excludes>\n"+block+"          </excludes>", s, flags=re.S)
open('pom.xml','w').write(s)
PY
echo "excluded: $(wc -l < "$w/excl.txt") of $(wc -l < "$w/all.txt") (first errors in target/excluded-reasons.txt)"
