#!/bin/sh
# Unpacks the support-library AARs and packages the resources with aapt.
# Run by Maven (exec-maven-plugin, generate-sources); needs Debian's aapt and android-framework-res.
set -e
cd target
mkdir -p classes test-classes generated-sources/r classes/com/android/tools
res=""; pk=""
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "../../$a")
  [ -f "$d/classes.jar" ] && (cd classes && unzip -qo "../$d/classes.jar" -x 'META-INF/*')
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res="$res -S $d/res"
    pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
# test-scoped AARs (androidx.test:monitor for Robolectric) go to the test classes only
for a in aar-test/*.aar; do
  [ -f "aar/${a#aar-test/}" ] && continue
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "../../$a")
  [ -f "$d/classes.jar" ] && (cd test-classes && unzip -qo "../$d/classes.jar" -x 'META-INF/*')
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${pk#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -A ../src/main/assets -J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s/../src/main/AndroidManifest.xml\nandroid_merged_assets=%s/../src/main/assets\n' "$PWD" "$PWD" "$PWD" > classes/com/android/tools/test_config.properties
