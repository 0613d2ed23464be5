#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that it copied into target/aar and target/aar-test,
# puts their classes on the class paths (the test AARs' apart, so that surefire looks for no tests
# in them), and makes R and the resource package with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
pkgs=()
for a in $T/aar/*.aar; do
  d=$T/x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
for a in $T/aar-test/*.aar; do
  unzip -qo "$a" classes.jar -d $T/x/test
  unzip -qo $T/x/test/classes.jar -d $T/x/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.ixrano.biquyethoc
END
