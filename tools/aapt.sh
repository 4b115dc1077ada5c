#!/bin/bash
# Run by exec-maven-plugin (generate-sources) with cwd = project basedir.
# 1) unzip every AAR's classes.jar (+ libs/*.jar) into target/classes
# 2) aapt: R.java for app + every AAR package, and target/resources.ap_ for Robolectric
# 3) test_config.properties for Robolectric (build-system API)
set -euo pipefail
FW="${1:-/usr/share/android-framework-res/framework-res.apk}"
T=target
mkdir -p $T/aapt-manifest $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES_ARGS=(); PKGS=()
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    # aapt1 does not know AAPT2's <id name="x"/> in values: rewrite it
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    # framework-res.apk from Debian is API 29: android:lStar (API 31) is unknown, so it was dropped above
  fi
done
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx com.zalsaro.tomato | paste -sd: -)
# The API 29 framework-res does not name foregroundServiceType="specialUse" (API 34): aapt reads a copy
# without it; Robolectric reads the real manifest (test_config.properties below).
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/aapt-manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/aapt-manifest/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FW" --extra-packages "$EXTRA" \
  -J $T/generated-sources/r -F $T/resources.ap_
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$B/$T/resources.ap_
android_custom_package=com.zalsaro.tomato
P
