#!/bin/sh
# Packages a resource apk for Robolectric with Debian's aapt (v1): app res (ids pinned by
# res/values/public.xml to match the committed R.java) + the res/ of every AAR.
# R.java for the library packages only goes to target/generated-test-sources/r;
# the app's own R.java generated there is deleted (the committed one is used).
set -e
cd "$(dirname "$0")/.."
T=target; RES=$T/aar-res; OUT=$T/generated-test-sources/r
rm -rf "$RES" "$OUT"; mkdir -p "$RES" "$OUT"
S=""; PKGS=""
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  n=$(basename "$aar" .aar)
  [ -d "$RES/$n" ] && continue
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$RES/$n" 2>/dev/null || true
  if [ -d "$RES/$n/res" ]; then S="$S -S $RES/$n/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$RES/$n/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
PKGS=${PKGS#:}
FW=/usr/share/android-framework-res/framework-res.apk
[ -s $T/framework-attrs.txt ] || aapt dump resources $FW | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > $T/framework-attrs.txt
python3 build/fix-res-for-aapt1.py "$RES" $T/framework-attrs.txt
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I $FW \
  -S src/main/res $S \
  --extra-packages "$PKGS" -m -J "$OUT" \
  -F $T/resources.ap_
rm -f "$OUT/com/brirofen/elcremote/R.java"
# Robolectric's build-system API file (binary resources mode)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.brirofen.elcremote
P
