#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs in target/aar on the class path
# (target/classes) and links the app's resources with theirs through Debian's aapt, writing R.java
# for the app and each AAR package and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/r
mkdir -p target/classes "$out"
res=()
pkgs=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # Debian's aapt rejects the <id name=.../> tag.
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$out" -F target/resources.ap_
