#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aars/{main,test} onto the class paths,
# compiles the resources with Debian's aapt into R classes and one resource apk,
# and tells Robolectric where the manifest and that apk are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aars/unpacked"

unpack() { # aar, class output dir
    local aar=$1 out=$2 dir="$t/aars/unpacked/$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
    done
    rm -rf "$out/META-INF"
}

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$t"/aars/main/*.aar; do
    unpack "$aar" "$t/classes"
    dir="$t/aars/unpacked/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # The R classes of the barcode scanner are committed with pinned ids (res/values/public.xml).
        case "$pkg" in me.dm7.barcodescanner.*) ;; *) packages+=("$pkg") ;; esac
    fi
done
for aar in "$t"/aars/test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.eldelin.app
PROPS
