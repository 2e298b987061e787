#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to <target>/aar/{main,test}: their classes go
# to target/classes (test ones to target/test-classes); then aapt makes R.java for the app and every
# AAR package, and the resources apk that Robolectric reads.
# Usage: build-aars.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
res_args=()
packages=()
for scope in main test; do
    out="$target/classes"
    [ "$scope" = test ] && out="$target/test-classes"
    mkdir -p "$out"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
        done
        [ "$scope" = main ] || continue
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$extra"
