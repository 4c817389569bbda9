#!/bin/bash
# Compile app resources + all AAR resources with Debian's aapt (v1), generating R.java for the app
# package and for every AAR package (--extra-packages), and the resource APK (.ap_) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
B=target; AARS=$B/aars/all; GEN=$B/generated-sources/r
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$GEN" $B/aar-res && mkdir -p "$GEN" $B/aar-res
RES=(); PKGS=()
for d in "$AARS"/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 (Android 10) does not know attributes added after API 29: drop them from copies
    cp -r "$d/res" "$B/aar-res/$n"
    # and <id name="x"/> (aapt2 syntax) must be written <item type="id" name="x"/>
    find "$B/aar-res/$n" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
      -e '/<attr name="android:lStar"[^>]*\/>/d' -e '/<item name="android:lStar">/d' -e 's/ android:lStar="[^"]*"//g' \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' 
    RES+=(-S "$B/aar-res/$n")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# the same holds for the app's manifest: aapt gets a copy without the newer attributes, while
# Robolectric reads src/main/AndroidManifest.xml itself
mkdir -p $B/aapt && sed -E -e 's/ android:dataExtractionRules="[^"]*"//' -e 's/ android:foregroundServiceType="[^"]*"//' \
  src/main/AndroidManifest.xml > $B/aapt/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $B/aapt/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I "$FW" -F $B/app.ap_ -J "$GEN" -m --extra-packages "$EXTRA" --output-text-symbols $B
# the app's own R.java is committed (src/main/java/com/obberio/cq/R.java); public.xml keeps its ids
rm -f "$GEN/com/obberio/cq/R.java"
echo "aapt: $(ls "$AARS" | wc -l) AARs, ${#RES[@]} -S args, $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra R packages"
