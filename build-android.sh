#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. explode every AAR copied by maven-dependency-plugin (target/aar/{main,all})
#  2. put each AAR's classes.jar (and libs/*.jar) into target/classes (compile scope)
#     or target/test-classes (test-only AARs such as androidx.test:monitor)
#  3. compile app res/ + every AAR res/ into one target/android/resources.ap_ with aapt 1
#     and generate R.java for the app and for every library package
#  4. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1 TARGET=$2 FRAMEWORK=$3
APP_PACKAGE=${APP_PACKAGE:-com.ralnevel.android.eventedge.jfed}
# library packages whose R the app's code names inline, though their AARs bring none
CODE_R_PACKAGES=(uk.co.senab.photoview com.avast.android.dialogs com.onesignal)

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

AAR=$TARGET/aar
EXPLODED=$AAR/exploded
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
CFG=$TARGET/generated-test-resources/robolectric/com/android/tools
rm -rf "$EXPLODED" "$GEN" "$OUT"
mkdir -p "$EXPLODED" "$GEN" "$OUT" "$CFG" "$TARGET/classes" "$TARGET/test-classes"

extract() { # zip dest
  if command -v unzip >/dev/null; then unzip -qq -o "$1" -d "$2"
  else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi
}

res_args=() packages=()
# sorted so that the build is reproducible; order only matters for duplicate resources
for aar in $(ls "$AAR"/all/*.aar | sort); do
  name=$(basename "$aar" .aar)
  dir=$EXPLODED/$name
  extract "$aar" "$dir"
  if [ -f "$AAR/main/$name.aar" ]; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then extract "$jar" "$dest"; fi
  done
  [ "$dest" = "$TARGET/classes" ] || continue       # test-only AARs: classes only
  # AARs are built for aapt2; three aapt2-only spellings that aapt 1 rejects, rewritten:
  #  <id name="x"/>                       -> <item type="id" name="x"/>  ("Found tag id where item is expected")
  #  <attr format="f" name="android:x"/>  -> <attr name="android:x"/>    ("Attribute android:x has already been defined")
  #  "@id/x" before x is declared in a layout -> "@+id/x"             ("No resource found that matches the given name")
  for xml in "$dir"/res/values*/*.xml; do
    [ -f "$xml" ] || continue
    sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
           -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' "$xml"
  done
  for xml in "$dir"/res/layout*/*.xml; do
    [ ! -f "$xml" ] || sed -i -e 's#"@id/#"@+id/#g' "$xml"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" "${CODE_R_PACKAGES[@]}" | sort -u | paste -sd: -)

# app res/ first: with several -S the first match wins; --auto-add-overlay adds the rest
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1 || { cat "$OUT/aapt.log" >&2; exit 1; }
# the app keeps its own Manifest.java (permission names) in src/main/java
rm -f "$GEN/${APP_PACKAGE//.//}/Manifest.java"

cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "aapt: $(( ${#res_args[@]} / 2 )) library res dirs, R for ${#packages[@]} library packages -> $OUT/resources.ap_"
