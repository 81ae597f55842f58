#!/bin/bash
# Puts the support library AARs on the class path and runs Debian's aapt to make R and the
# resources file that Robolectric reads. Called by the build (maven-antrun-plugin).
# Arguments: the build directory, framework-res.apk, the resources file to write.
set -e
target="$1"; framework="$2"; resources="$3"
unpack() { # $1: folder of AARs, $2: folder their classes go to
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aars-unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir"; mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
    done
    return 0
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"
res=(-S src/main/res)
for dir in "$target"/aars-unpacked/com.android.support*/res; do
    [ -d "$dir" ] && res+=(-S "$dir")
done
mkdir -p "$target/generated-sources/r" "$(dirname "$resources")"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview \
    -J "$target/generated-sources/r" -F "$resources"
