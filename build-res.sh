#!/usr/bin/env bash
# Android's build steps that Maven lacks, run in generate-sources once Maven has copied the AARs to
# target/aars: each is unpacked, its classes go to target/classes, one aapt run makes the resource
# table and the libraries' R classes, and Robolectric is told where the table and the manifest are.
set -e
cd "$(dirname "$0")/target"
res=() packages=()
for file in aars/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d classes; fi
done
mkdir -p generated-sources/aapt test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/aapt \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd :)" -F resources.apk
# The app's own R is src/main/java/cn/ixtezo/www/R.java; public.xml gives aapt's table its ids.
rm generated-sources/aapt/cn/ixtezo/www/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.apk" \
    "$(dirname "$PWD")/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
