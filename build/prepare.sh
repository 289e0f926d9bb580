#!/usr/bin/env bash
# Build step run by Maven in generate-sources: takes the classes and resources out of
# the AARs that Maven copied to target/aar (main) and target/aar-test (tests), runs
# Debian's aapt over the app's and the AARs' resources, giving the R classes and
# target/resources.ap_, and writes the file through which Robolectric finds them.
set -euo pipefail
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
mkdir -p $t/classes $t/aar-test-classes $t/generated-sources/r $t/test-classes/com/android/tools
res_args=()
packages=()
for dir in aar aar-test; do
  [ -d $t/$dir ] || continue
  for aar in $t/$dir/*.aar; do
    name=$(basename "$aar" .aar)
    x=$t/aar-unpacked/$name
    rm -rf "$x"; mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    if [ -f "$x/classes.jar" ]; then
      if [ $dir = aar ]; then out=$t/classes; else out=$t/aar-test-classes; fi
      unzip -qo "$x/classes.jar" -d "$out"
      rm -rf "$out/META-INF"
    fi
    if [ $dir = aar ] && [ -n "$(find "$x/res" -type f 2>/dev/null | head -1)" ]; then
      # Debian's aapt knows <item type="id">, not the shorter <id> tag
      find "$x/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res_args+=(-S "$x/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I "$framework_res" \
  -F $t/resources.ap_
top=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.sonyericsson.conversations
PROPS
