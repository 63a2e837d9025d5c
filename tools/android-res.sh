#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/<scope>: each into its own folder,
# its classes.jar into target/classes (target/test-classes for test scope); then one aapt call makes
# every R class and the resource package target/resources.ap_ that Robolectric loads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="${1:-$base/target}"
unpacked="$target/aar-unpacked"
gen="$target/generated-sources/r"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for scope_dir in "$target"/aar/*; do
    [ -d "$scope_dir" ] || continue
    scope=$(basename "$scope_dir")
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    for aar in "$scope_dir"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$unpacked/$name"
        if [ ! -d "$dir" ]; then
            unzip -q -o "$aar" -d "$dir"
        fi
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$classes"
        fi
        if [ "$scope" != test ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"
