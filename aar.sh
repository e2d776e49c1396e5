#!/bin/bash
# Run by the Maven build after it copied the AARs into target/aar: unpacks each, puts its classes on
# the class path (target/classes) and gives its res/ beside src/main/res to Debian's aapt, which writes
# R for the app and for each AAR's package, and the resources apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
res=(-S src/main/res)
packages=()
for file in target/aar/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
