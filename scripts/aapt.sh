#!/usr/bin/env bash
# Run by the Maven build in generate-sources. Unpacks the AARs that copy-dependencies put in
# target/aar/main and target/aar/test, puts their classes in target/classes (test-only ones in
# target/test-classes), has aapt make R for the app and every library package together with the
# resources apk, and tells Robolectric where the manifest and that apk are.
set -eu
cd "$(dirname "$0")/.."
res=(-S src/main/res)
packages=()
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    scope=$(basename "$(dirname "$aar")")
    classes=target/classes
    if [ "$scope" = test ]; then
        [ -e "target/aar/main/$name.aar" ] && continue
        classes=target/test-classes
    fi
    dir=target/aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$scope" = main ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # aapt v1 does not know the <id name="x"/> shorthand.
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g'
            res+=(-S "$dir/res")
        fi
    fi
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" \
    > target/test-classes/com/android/tools/test_config.properties
