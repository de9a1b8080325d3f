#!/bin/bash
# Android resource steps of the Maven build (pom.xml).
#   unpack TARGET          unzip each AAR of TARGET/aars into TARGET/aar/<name>, put its classes on
#                          the class path (TARGET/classes; the tests' AARs into TARGET/test-classes)
#                          and print the list of their manifests for the manifest merger.
#   aapt TARGET PACKAGE    make R (TARGET/generated-sources/r) and the resource APK with Debian's
#                          aapt, and the Robolectric config that points at them.
set -euo pipefail
step=$1
target=$2
base=$(cd "$(dirname "$0")/.." && pwd)

case "$step" in
unpack)
    mkdir -p "$target/aar" "$target/classes" "$target/test-classes"
    manifests=()
    for kind in aars test-aars; do
        [ -d "$target/$kind" ] || continue
        classes="$target/classes"
        [ "$kind" = test-aars ] && classes="$target/test-classes"
        for aar in "$target/$kind"/*.aar; do
            name=$(basename "$aar" .aar)
            dir="$target/aar/$name"
            if [ ! -f "$dir/.done" ]; then
                rm -rf "$dir" && mkdir -p "$dir"
                unzip -q -o "$aar" -d "$dir"
                # aapt v1 can't read <id name=".."/> in values files.
                if [ -d "$dir/res" ]; then
                    grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
                fi
                for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' >&2; fi
                done
                touch "$dir/.done"
            fi
            if [ "$kind" = aars ] && [ -f "$dir/AndroidManifest.xml" ]; then manifests+=("$dir/AndroidManifest.xml"); fi
        done
    done
    (IFS=:; echo "${manifests[*]}")
    ;;
aapt)
    package=$3
    gen="$target/generated-sources/r"
    rm -rf "$gen" && mkdir -p "$gen" "$target/test-classes/com/android/tools"
    res=(-S "$base/src/main/res")
    assets=()
    extra=()
    for dir in "$target"/aar/*/; do
        dir=${dir%/}
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        if [ -d "$dir/assets" ]; then assets+=("$dir/assets"); fi
        if [ -s "$dir/R.txt" ]; then
            extra+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
    # The app's assets come last; aapt v1 takes one -A, so they are gathered in one folder.
    all="$target/merged-assets"
    rm -rf "$all" && mkdir -p "$all"
    for a in "${assets[@]}"; do cp -r "$a"/. "$all"/; done
    if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets"/. "$all"/; fi
    (IFS=:; aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M "$target/AndroidManifest.xml" \
        -I /usr/share/android-framework-res/framework-res.apk \
        "${res[@]}" -A "$all" -J "$gen" -F "$target/resources.ap_" \
        --output-text-symbols "$target" --extra-packages "${extra[*]}")
    # kr/co/obrerex/mlapi/R.java is kept as a source: no second class of that name.
    rm -f "$gen/kr/co/obrerex/mlapi/R.java"
    cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
    ;;
esac
