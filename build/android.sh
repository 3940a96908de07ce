#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path, res/ for aapt),
# makes their res/ readable for Debian's aapt, then links the app's and the libraries' resources:
# R classes into target/generated-sources/r and the resource package target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
# GEN: where R and the resource package go (build/check.sh gives its own); UNPACK=0 reuses target/aar
GEN=${GEN:-$T}
UNPACK=${UNPACK:-1}
[ "$UNPACK" = 1 ] && rm -rf "$T/aar"
rm -rf "$GEN/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$GEN/generated-sources/r"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
TEST_ONLY=" monitor espresso-idling-resource junit work-testing "
resdirs=()
pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  base=${name%-*}
  d="$T/aar/$name"
  if [ "$UNPACK" = 1 ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    dest="$T/classes"
    [[ "$TEST_ONLY" == *" $base "* ]] && dest="$T/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$d/res" ]; then
      # aapt 10 cannot read some newer resource syntax: rewrite it in the unpacked copy
      find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
      python3 build/fixres.py "$d/res"
    fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resdirs+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${resdirs[@]}" \
  --extra-packages "$extra" -J "$GEN/generated-sources/r" -F "$GEN/app.ap_"
[ "$GEN" = "$T" ] || exit 0
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=cz.renrotix.securitycamera
PROPS
