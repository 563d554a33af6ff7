#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and aapt makes one
# R for the app and for each library with resources, plus target/res.apk for Robolectric.
set -e
cd target
res="" pkgs=""
for aar in aar/*.aar; do
    dir=lib/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" classes && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know the <id name="..."/> shorthand of newer AARs.
        find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res="$res -S $dir/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J generated-sources/r -F res.apk
