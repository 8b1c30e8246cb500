#!/usr/bin/env bash
# Unpacks the AARs onto the class paths and makes R with Debian's aapt (no Android SDK, no Gradle).
# Args: project dir, build dir, app package.
set -euo pipefail
BASE="$1"; OUT="$2"; PKG="$3"
AARS="$OUT/aars"; GEN="$OUT/generated-sources/r"; CLASSES="$OUT/classes"; TCLASSES="$OUT/test-classes"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$AARS" "$GEN" "$CLASSES" "$TCLASSES"

stamp_now() {
  { ls -l "$OUT"/aar-files/*/*.aar | awk '{print $5, $NF}'
    find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/assets" -printf '%p %T@\n' 2>/dev/null | sort
    md5sum "$0"; } | md5sum | cut -d' ' -f1
}
STAMP="$(stamp_now)"
if [ -f "$OUT/android-prepare.stamp" ] && [ "$(cat "$OUT/android-prepare.stamp")" = "$STAMP" ] && [ -f "$OUT/resources.ap_" ]; then
  echo "android-prepare: up to date"; exit 0
fi

unpack() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

RES_ARGS=(); PKGS=()
for scope in main test; do
  for aar in "$OUT"/aar-files/$scope/*.aar; do
    [ -f "$aar" ] || continue
    name="$(basename "$aar" .aar)"; dir="$AARS/$name"
    rm -rf "$dir"; mkdir -p "$dir"; unpack "$aar" "$dir"
    target="$CLASSES"; [ "$scope" = test ] && target="$TCLASSES"
    [ -f "$dir/classes.jar" ] && unpack "$dir/classes.jar" "$target"
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$target"; done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 rejects a few things that AAPT2-built AARs hold: fix the unpacked copies.
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
      # android:lStar (API 31) is not in Debian's framework-res: keep the R field name, drop the attribute uses.
      rm -rf "$dir"/res/*-v3[0-9]*
      find "$dir/res" -name '*.xml' -exec sed -i -E 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g; s# android:lStar="[^"]*"##g' {} +
      find "$dir/res" -path '*layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      RES_ARGS+=(-S "$dir/res")
      p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
      [ -n "$p" ] && PKGS+=("$p")
    fi
  done
done

# The app's code reaches its own resources through these two library R classes.
PKGS+=(com.wang.avi com.braintreepayments.api)
EXTRA="$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FRAMEWORK" -J "$GEN" \
  --extra-packages "$EXTRA" -F "$OUT/resources.ap_"
rm -rf "$OUT/maven-status/maven-compiler-plugin/compile/java-compile" "$OUT/maven-status/maven-compiler-plugin/testCompile/java-test-compile"
echo "$STAMP" > "$OUT/android-prepare.stamp"
echo "android-prepare: R made for $PKG and $(echo "$EXTRA" | tr ':' '\n' | wc -l) more packages"
