#!/usr/bin/env bash
# Turns the AARs copied by maven-dependency-plugin into something plain Maven can use:
#  1. unzips every AAR; classes.jar (+ libs/*.jar) go to target/classes (test-only AARs: target/test-classes),
#  2. runs Debian's aapt (v1) over app res + all AAR res -> R.java for the app and every
#     AAR package, and a resources apk that Robolectric loads (binary resources mode),
#  3. writes com/android/tools/test_config.properties for Robolectric.
# Usage: android-prepare.sh <basedir> <build dir> <android-all jar> <app package> [<more app packages, a:b>]
set -euo pipefail
BASE=$1; T=$2; ANDROID_ALL=$3; APP_PKG=$4; APP_EXTRA=${5:-}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

AARS=$T/aars; CLASSES=$T/classes; GEN=$T/generated-sources/aapt
# Up to date? (same AARs, pom, this script, manifest, res, android-all; outputs present) -> nothing to do.
# The AAR list is target/aar-files/all, which the pom empties before copy-dependencies (no stale AARs).
STAMP=$T/android-prepare.stamp
FP=$( { ls -l --time-style=+ "$T"/aar-files/all | awk '{print $5, $NF}'; md5sum "$BASE/pom.xml" "$0";
        find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" -type f -printf '%p %s %T@\n' | sort; echo "$ANDROID_ALL $APP_PKG $APP_EXTRA"; } | md5sum)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$FP" ] && [ -f "$T/resources.ap_" ] && [ -d "$GEN" ] \
   && [ -f "$T/test-classes/com/android/tools/test_config.properties" ] && [ -d "$CLASSES/androidx" ]; then
  exit 0
fi
rm -f "$STAMP"
rm -rf "$AARS" "$GEN" "$T/resources.ap_"; mkdir -p "$AARS" "$CLASSES" "$GEN" "$T/test-classes/com/android/tools"

# 1. unpack AARs; classes of main-scope AARs go to target/classes, of test-only AARs to target/test-classes
#    (keep META-INF: the *.kotlin_module files are needed by kotlinc for top-level functions)
for f in "$T"/aar-files/all/*.aar; do
  n=$(basename "$f" .aar); d=$AARS/$n; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  if [ -f "$T/aar-files/main/$n.aar" ]; then out=$CLASSES; else out=$T/test-classes; fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
done
rm -f "$CLASSES/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# 2a. aapt v1 does not understand the aapt2-only shorthand <id name="x"/>
sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$AARS"/*/res/values*/*.xml 2>/dev/null || true

# 2b. Debian's framework-res.apk is Android 10: add the public android:attr that are newer
#     (e.g. android:lStar), with their real ids taken from android-all, as a 2nd "android" package.
FAKE=$T/fake-android; rm -rf "$FAKE"; mkdir -p "$FAKE/res/values"
aapt dump resources "$FW" 2>/dev/null | sed -n -E 's/.*spec resource 0x0101[0-9a-f]{4} android:attr\/([A-Za-z0-9_]+):.*/\1/p' | sort -u > "$FAKE/fw-attrs.txt"
javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -n -E 's/.*static final int ([A-Za-z0-9_]+) = ([0-9]+);/\1 \2/p' | sort -k1,1 > "$FAKE/all-attrs.txt"
{ echo '<resources>'
  join -v1 "$FAKE/all-attrs.txt" "$FAKE/fw-attrs.txt" | while read -r n id; do
    printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$n" "$id"; done
  echo '</resources>'; } > "$FAKE/res/values/public.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FAKE/AndroidManifest.xml"
aapt package -f -x -M "$FAKE/AndroidManifest.xml" -S "$FAKE/res" -F "$FAKE/android-extra.apk"

# 2c. resources: app first (wins), then every AAR; R classes for every AAR package that has an R.txt
RES=(-S "$BASE/src/main/res"); PKGS=()
for d in "$AARS"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" ${APP_EXTRA//:/ } | sort -u | grep -v -x "$APP_PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I "$FW" -I "$FAKE/android-extra.apk" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log" >&2; echo "aapt failed" >&2; exit 1; }
# the extra "android" package makes aapt warn about entry counts: harmless, hide it
grep -v -E 'ResourceType W .*(entry index|entry count inconsistent)' "$T/aapt.log" || true

# 3. Robolectric build-system API (read by DefaultManifestFactory)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "$FP" > "$STAMP"
echo "android-prepare: $(ls "$T"/aar-files/main/*.aar | wc -l) main + $(( $(ls "$T"/aar-files/all/*.aar | wc -l) - $(ls "$T"/aar-files/main/*.aar | wc -l) )) test AARs, R for ${#PKGS[@]} packages, $T/resources.ap_"
