#!/usr/bin/env bash
# Unzips the AARs that build/aars copied, joins their classes into one jar for the
# class path, and compiles the app's resources together with theirs through Debian's aapt: R classes
# for the app and each library package, and the resource package that Robolectric loads.
set -euo pipefail
root=$1
aars=$root/target/aars
gen=$root/target/generated
rm -rf "$aars/unpacked" "$aars/classes" "$gen"
mkdir -p "$aars/unpacked" "$aars/classes" "$gen/r" "$gen/test-config/com/android/tools"
packages=()
for f in "$aars"/files/*.aar; do
    dir=$aars/unpacked/$(basename "$f" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$f")
    [ -f "$dir/classes.jar" ] && (cd "$aars/classes" && jar xf "$dir/classes.jar")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf "$aars/classes/META-INF"
jar cf "$aars/support-classes.jar" -C "$aars/classes" .

res=(-S "$root/src/main/res")
for d in "$aars"/unpacked/*/res; do res+=(-S "$d"); done
extra=$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen/r" -F "$gen/resources.ap_"

cat > "$gen/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$gen/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.velvolia.pro.fakelocation
PROPS
