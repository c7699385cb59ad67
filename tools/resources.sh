#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aar (classes onto the class path, res/ for aapt), then links the app's
# resources with Debian's aapt: R.java (final ids) into target/generated-sources/r and a resource package that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-unpacked" "$t/aar-classes" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/aar-classes" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    d="$t/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$d"
    dest="$t/aar-classes"
    case "$name" in *.monitor-*|*espresso*) dest="$t/test-classes" ;; esac
    [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$dest" -x 'META-INF/*'
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"); fi
done
cp -r "$t/aar-classes/." "$t/classes/"
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.galsavel.myflight4
PROPS
