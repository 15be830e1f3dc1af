#!/usr/bin/env bash
# Android step of a Maven build without the Android SDK (runs in generate-sources).
#   args:   <basedir> <build dir> <app package> <extra R packages, ':'-separated>
#   inputs: <build dir>/aars-main.txt, aars-test.txt: ':'-separated .aar paths, written by
#           maven-dependency-plugin:build-classpath in Maven's resolution order
#   does:   1. unpacks each AAR; classes.jar + libs/*.jar go into target/classes
#              (test-scope AARs into target/test-classes), so kotlinc, javac and surefire see them
#           2. links the sources of src/main/java and stubs/ into generated-sources/app
#           3. aapt v1 (Debian) links src/main/res + every AAR's res/ against framework-res (API 29):
#              R.java for the app, the extra packages and every library with a non-empty R.txt,
#              plus target/resources.ap_ (resources.arsc + compiled XML + binary manifest)
#           4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base=$1; out=$2; app_pkg=$3; extra_pkgs=$4
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "android-prep: needs Debian packages aapt and android-framework-res" >&2; exit 1; }

main_aars=$(tr ':' ' ' < "$out/aars-main.txt")
test_aars=$(tr ':' ' ' < "$out/aars-test.txt")
dir_of() { echo "$out/aar/$(basename "$1" .aar)"; }

# 1. unpack, only when the AAR list changed (classes of a dropped AAR must not linger in target/classes)
stamp="$out/aar/.inputs"
inputs="$main_aars | $test_aars"
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$inputs" ]; then
  rm -rf "$out/aar" "$out/classes" "$out/test-classes"
  mkdir -p "$out/aar" "$out/classes" "$out/test-classes"
  unpack() {  # <aar> <classes dir>
    local d j
    d=$(dir_of "$1"); mkdir -p "$d"; unzip -q -o "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
    # aapt2-isms that aapt v1 rejects, in values XML:
    #  - <id name=".."/> shorthand: rewrite as <item type="id" ../>
    #  - format=".." on a reference to a framework attr (<attr format="dimension" name="android:x"/>)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's/<id\([[:space:]]\)/<item type="id"\1/g' -e 's#</id>#</item>#g' \
        -e 's/<attr\([^>]*\) format="[^"]*"\([^>]*name="android:\)/<attr\1\2/g' \
        -e 's/<attr\([^>]*name="android:[^"]*"[^>]*\) format="[^"]*"/<attr\1/g' {} +
    fi
  }
  for aar in $main_aars; do unpack "$aar" "$out/classes"; done
  for aar in $test_aars; do unpack "$aar" "$out/test-classes"; done
  echo "$inputs" > "$stamp"
fi

# 2. the sources that are built: src/main/java and stubs/
rm -rf "$out/generated-sources/app"; mkdir -p "$out/generated-sources/app"
for src in "$base/src/main/java" "$base/stubs"; do
  ( cd "$src" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' ) |
  while read -r f; do mkdir -p "$out/generated-sources/app/$(dirname "$f")"; ln -s "$src/$f" "$out/generated-sources/app/$f"; done
done

# 3. aapt: app res first (highest priority), then AARs in Maven's order
res_args=(-S "$base/src/main/res")
r_pkgs=$extra_pkgs
for aar in $main_aars; do
  d=$(dir_of "$aar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # a library whose R.txt is not empty reads its own R class: generate that R too
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$p" ]; then r_pkgs="$r_pkgs:$p"; fi
  fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$r_pkgs" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

# 4. Robolectric 4.18.1 (binary resources mode) reads these 3 keys from the test class path
#    (assets are read from the .ap_, where aapt -A put them)
mkdir -p "$out/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$out/resources.ap_"
  echo "android_custom_package=$app_pkg"
} > "$out/test-classes/com/android/tools/test_config.properties"
echo "android-prep: $(( ${#res_args[@]} / 2 )) res dirs; R for $app_pkg:$r_pkgs"
