#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on one class path folder,
# makes R for the app, com.support.libs and every support library with Debian's aapt from one
# resource table, and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
classes="$target/aar-classes"
mkdir -p "$classes" "$target/generated-sources/r" "$target/test-config/com/android/tools"

for aar in $(find "$aars" -name '*.aar' | sort); do
    dir="${aar%.aar}"
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done

res_args=(-S "$base/src/main/res")
packages=com.support.libs
for dir in $(find "$aars" -name AndroidManifest.xml -printf '%h\n' | sort); do
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.valrara.chunyu
PROPS
