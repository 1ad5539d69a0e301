#!/bin/sh
# Unpacks the support AARs (copied by Maven into target/aar), links the app's resources with
# theirs, generates R for the app and every library package, puts the AARs' classes beside the app's
# classes (those of the test AARs in target/test-aar-classes) and writes Robolectric's test_config.properties.
# Usage: link-android.sh <project dir> <build dir>
set -eu
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

gen="$target/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools"

# each AAR is a zip: unpack it into a folder of its own
for file in "$target"/aar/*.aar "$target"/test-aar/*.aar; do
    [ -f "$file" ] || continue
    dir="${file%.aar}"
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$file")
done

res_args=""
packages=""
for aar in "$target"/aar/*/; do
    if [ -d "$aar/res" ]; then
        res_args="$res_args -S $aar/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
        packages="${packages:+$packages:}$pkg"
    fi
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
    done
done
for aar in "$target"/test-aar/*/; do
    [ -f "$aar/classes.jar" ] && (cd "$target/test-aar-classes" && jar xf "$aar/classes.jar")
done
rm -rf "$target/classes/META-INF"

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" $res_args \
    -A "$base/src/main/assets" \
    --extra-packages "$packages" \
    -I "$framework" \
    -J "$gen" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.ralsaro.roottoolcase
EOF
