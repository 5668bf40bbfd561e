#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes and res), then makes R for the app
# and the libraries and the resource package with Debian's aapt, and points Robolectric at them.
set -euo pipefail
t=target
rm -rf $t/aar $t/aar-classes
mkdir -p $t/aar $t/aar-classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/aar-classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    # androidx repeats the support library's resources, with clashing formats: its R takes those
    case $aar in */androidx.*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
done
# javac and surefire find the libraries' classes beside the app's own; kotlinc takes them from
# aar-classes, as it can't resolve their nested supertypes in its own output folder
mkdir -p $t/classes && cp -r $t/aar-classes/. $t/classes/
aapt package -f -m --auto-add-overlay --non-constant-id -J $t/generated-sources/r \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.aldedex.gps
PROPS
