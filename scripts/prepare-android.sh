#!/usr/bin/env bash
# Turns the AARs unpacked by maven-dependency-plugin into something javac/kotlinc/Robolectric can use:
#  1. classes.jar (+ libs/*.jar) of every main AAR -> target/classes, of test AARs -> target/test-classes
#  2. aapt (v1) over the library res + every AAR res -> R.java for every package + resources.ap_
#  3. com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
BASEDIR=$1
TARGET=$2
FRAMEWORK_RES=$3
PKG=vn.renrirex.cmp

AAR_MAIN=$TARGET/aar/main
AAR_TEST=$TARGET/aar/test
CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/test-classes
GEN=$TARGET/generated-sources/r
RESWORK=$TARGET/aar-res
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APK=$TARGET/resources.ap_

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$CLASSES" "$TEST_CLASSES" "$GEN" "$RESWORK"

extract_classes() { # aar-dir dest
  local d=$1 dest=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$dest"
  done
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class" "$dest/META-INF/versions"
}

shopt -s nullglob
# unzip each copied .aar into its own folder (plexus has no 'aar' unarchiver, so unpack-dependencies can't)
for kind in main test; do
  rm -rf "$TARGET/aar/$kind"; mkdir -p "$TARGET/aar/$kind"
  for f in "$TARGET/aar/$kind-files"/*.aar; do
    n=$(basename "$f" .aar); mkdir -p "$TARGET/aar/$kind/$n"; unzip -qo "$f" -d "$TARGET/aar/$kind/$n"
  done
done
for d in "$AAR_MAIN"/*/; do extract_classes "$d" "$CLASSES"; done
for d in "$AAR_TEST"/*/; do [ -d "$AAR_MAIN/$(basename "$d")" ] || extract_classes "$d" "$TEST_CLASSES"; done

# ---- resources ----
# AAR resources are compiled by AGP's aapt2; aapt v1 rejects a few aapt2-only forms. Rewrite them in the copy:
#  <id name="x"/>                      -> <item type="id" name="x"/>
#  <attr format="f" name="android:x"/> -> <attr name="android:x"/>  (v1: "already defined")
#  <attr name="android:lStar"/> (API 31, androidx.core >= 1.7) -> local attr android_lStar, so R keeps the
#                                      field ColorStateListItem_android_lStar that core's classes read
#  <dimen name="x">30%</dimen>        -> <item type="dimen" format="fraction">  (v1: "Fraction types not allowed")
#  <macro name="m">v</macro> + @macro/m -> inlined v (aapt2-only feature, used by material >= 1.6)
#  "@id/x" in layouts etc.             -> "@+id/x"
patch_values_for_aapt1() {
  local dir=$1 f macros sedscript i
  for f in "$dir"/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      "$f"
  done
  # aapt v1 resolves @id/x only if x was already declared; AAR layouts rely on aapt2's global id pass
  find "$dir" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
  macros=$(grep -h -o '<macro name="[^"]*">[^<]*</macro>' "$dir"/values*/*.xml 2>/dev/null || true)
  if [ -n "$macros" ]; then
    sedscript=$(printf '%s\n' "$macros" | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1([<"])|\2\\1|g#')
    for i in 1 2 3 4 5; do
      grep -rlq '@macro/' "$dir" || break
      grep -rl '@macro/' "$dir" | xargs sed -i -E -e "$sedscript"
    done
    sed -i -E '/<macro name="[^"]*">[^<]*<\/macro>/d' "$dir"/values*/*.xml
    if grep -rq '@macro/\|<macro' "$dir"; then echo "unresolved macros in $dir" >&2; grep -rn '@macro/\|<macro' "$dir" | head >&2; exit 1; fi
  fi
}

RES_ARGS=()
[ -d "$BASEDIR/src/main/res" ] && RES_ARGS+=(-S "$BASEDIR/src/main/res")
EXTRA=()
for d in "$AAR_MAIN"/*/ "$AAR_TEST"/*/; do
  d=${d%/}
  name=$(basename "$d")
  case $d in "$AAR_TEST"/*) [ -d "$AAR_MAIN/$name" ] && continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 + API 29 framework-res cannot link resources qualified for API > 29
    rm -rf "$RESWORK/$name"; mkdir -p "$RESWORK/$name"
    for rd in "$d"/res/*/; do
      rd=${rd%/}; q=$(basename "$rd")
      if [[ $q =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] > 29 )); then continue; fi
      cp -r "$rd" "$RESWORK/$name/"
    done
    patch_values_for_aapt1 "$RESWORK/$name"
    RES_ARGS+=(-S "$RESWORK/$name")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && EXTRA+=("$p")
  fi
done
EXTRA_JOINED=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  --custom-package "$PKG" --extra-packages "$EXTRA_JOINED" \
  -J "$GEN" -F "$APK"

# ---- Robolectric: binary resources from the .ap_ ----
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_custom_package=$PKG
PROPS
echo "prepare-android: $(ls "$AAR_MAIN" | wc -l) main AARs, R for $PKG + ${EXTRA_JOINED//:/ }"

# ---- TLS material for tests: localhost server key + a trust store holding its certificate ----
TLS=$TARGET/test-tls
if [ ! -f "$TLS/truststore.p12" ]; then
  rm -rf "$TLS"; mkdir -p "$TLS"
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$TLS/server.p12" -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias localhost -keystore "$TLS/server.p12" -storepass changeit -rfc -file "$TLS/server.pem" 2>/dev/null
  keytool -importcert -noprompt -alias localhost -file "$TLS/server.pem" -storetype PKCS12 -keystore "$TLS/truststore.p12" -storepass changeit 2>/dev/null
fi
