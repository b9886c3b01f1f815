#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (listed by maven-dependency-plugin): their classes go into
# target/classes (test-only ones into target/test-classes), and aapt makes R for the app and each
# library and the resource file that Robolectric loads.
# Usage: unpack-aars.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aars
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

main=$(tr ':' '\n' < "$target/aars-main.txt")
res=()
packages=()
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
    dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    classes=$target/test-classes
    if grep -qxF "$aar" <<< "$main"; then
        classes=$target/classes
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
        fi
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/app.ap_"
