#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the classpath, makes R and the resource APK with aapt, and tells
# Robolectric where they are. $1 is the framework-res.apk that aapt compiles against.
set -euo pipefail
t=target
unpack() { mkdir -p "$2" && (cd "$2" && jar xf "$OLDPWD/$1"); }
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    unpack "$aar" "$d"
    case $aar in */main/*) unpack "$d/classes.jar" $t/classes ;; *) unpack "$d/classes.jar" $t/test-classes ;; esac
done
res=() pkgs=()
for aar in $t/aar/main/*.aar; do
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$1" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dalmevia.www.solvovex
END
