#!/usr/bin/env bash
# Unpacks the AAR dependencies' classes onto the class paths, then packs the resources with aapt2:
# target/app.apk (loaded by Robolectric) and the R classes in target/generated-sources/r.
set -eu
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/res $T/generated-sources/r
mkdir -p $T/aar/x $T/res $T/generated-sources/r $T/classes $T/test-classes

unpack_classes() { # aar, class folder
    local x=$T/aar/x/$(basename "$1" .aar)
    unzip -qo "$1" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x "META-INF/*" 2>/dev/null || true
    done
    return 0
}

overlays=() packages=()
for aar in $T/aar/main/*.aar; do
    unpack_classes "$aar" $T/classes
    x=$T/aar/x/$(basename "$aar" .aar)
    [ -d "$x/res" ] || continue
    # framework-res here is API 29, which has no android:lStar: a local attr keeps the styleable
    grep -rl 'android:lStar' "$x/res" | xargs -r sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/; s/android:lStar/android_lStar/g'
    aapt2 compile --dir "$x/res" -o $T/res/$(basename "$aar" .aar).zip
    overlays+=(-R $T/res/$(basename "$aar" .aar).zip)
    [ -s "$x/R.txt" ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml"))
done
for aar in $T/aar/test/*.aar; do
    [ -f $T/aar/main/$(basename "$aar") ] || unpack_classes "$aar" $T/test-classes
done

aapt2 compile --dir src/main/res -o $T/res/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${overlays[@]}" -R $T/res/app.zip --java $T/generated-sources/r --extra-packages "$extra" -o $T/app.apk
