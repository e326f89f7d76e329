#!/bin/bash
# usage: aapt.sh FRAMEWORK_RES_APK ANDROID_ALL_JAR TARGET_DIR
# Unpacks the AARs Maven copied to target/aar/{main,test}, then compiles app + AAR resources into
# target/resources.ap_ and R.java for the app package and every AAR package (--extra-packages).
set -euo pipefail
FW=$1; ALL=$2; T=$3; cd "$(dirname "$0")/.."
DIRS=(src/main/res); PKGS=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" classes.jar 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [ -d "$d/res" ]; then  # aapt (v1) lacks aapt2's <id name=".."/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#g' {} +
    DIRS+=("$d/res")
  fi
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# android: attrs newer than Debian's framework-res (API 29), e.g. lStar (API 31), go into a small
# extra framework package (aapt -x: package id 0x01) with their real ids, read from android-all.
X="$T/aapt-fw-extra"; rm -rf "$X"; mkdir -p "$X/res/values"; INC=(-I "$FW")
MISSING=$(comm -23 <(grep -rhoE '(name="android:[A-Za-z_]+"|android:[A-Za-z_]+=)' --include='*.xml' "${DIRS[@]}" \
  | grep -oE 'android:[A-Za-z_]+' | cut -d: -f2 | sort -u) \
  <(aapt dump resources "$FW" | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z_]+' | cut -d/ -f2 | sort -u))
if [ -n "$MISSING" ]; then
  RATTR=$(javap -constants -cp "$ALL" 'android.R$attr')
  { echo '<resources>'
    for a in $MISSING; do
      id=$(sed -n "s/.* int $a = \([0-9]*\);/\1/p" <<<"$RATTR")
      printf '<attr name="%s"/><public type="attr" name="%s" id="0x%08x"/>\n' "$a" "$a" "$id"
    done; echo '</resources>'; } > "$X/res/values/attrs.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$X/AndroidManifest.xml"
  aapt package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -F "$X/fw-extra.apk"
  INC+=(-I "$X/fw-extra.apk")
fi
rm -f "$T/resources.ap_"; mkdir -p "$T/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  $(printf -- '-S %s ' "${DIRS[@]}") "${INC[@]}" -J "$T/generated-sources/aapt" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" 2>&1 | grep -v 'ResTable_typeSpec entry count\|is beyond type entryCount' || true
test -s "$T/resources.ap_"
# The app's own R stays the committed src/main/java/site/movi47/app/R.java (ids pinned by res/values/public.xml).
rm -f "$T/generated-sources/aapt/site/movi47/app/R.java"
