#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars (their classes into target/classes,
# their res folders for aapt), then compiles src/main/res with Debian's aapt: R.java into
# target/generated-sources/r, and target/app.apk for Robolectric (test_config.properties).
set -euo pipefail
target=$1 framework=$2 base=$3
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-unpacked"
res_args=() packages=()
unpack() { unzip -q -o "$1" -d "$target/classes" || [ $? -eq 11 ]; }  # 11: an empty jar
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unpack "$dir/classes.jar"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unpack "$jar"
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$target/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f --auto-add-overlay -m \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} \
    -F "$target/app.apk"
