#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the support-library AARs (their classes join the app's
# classes, as they would in an APK; those of the AARs that Robolectric brings go to
# target/test-aar-classes, on the test class path), compiles the manifest and resources with
# Debian's aapt into R.java files and a resource apk, and tells Robolectric where both are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-x" "$T/aapt-gen" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/aapt-gen" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
RES=() PKGS=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  n=$(basename "$aar" .aar) d=$T/aar-x/$(basename "$aar" .aar) out=$T/classes
  if [ "$(dirname "$aar")" = "$T/test-aars" ]; then
    [ -f "$T/aars/$n.aar" ] && continue
    out=$T/test-aar-classes
  fi
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$T/aapt-gen" -F "$T/resources.apk"
# aapt also writes a Manifest.java for the declared permissions; the app has its own.
(cd "$T/aapt-gen" && find . -name R.java -exec cp --parents {} "$T/generated-sources/r/" \;)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.apk" \
  "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
