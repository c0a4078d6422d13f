#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs (jetifying those built on the support library) into
# target/classes, makes R.java and the resource APK with Debian's aapt, and stages the sources that
# the build compiles (src/main/java and stubs/) into target/src.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $T/aar/.done ]; then
    rm -rf $T/aar && mkdir -p $T/aar $T/classes
    for a in $T/aars/*.aar; do
        n=$(basename "$a" .aar)
        case "$n" in
            *.rxlifecycle-components|*.rxlifecycle-android|*.appintro|*.picasso)
                java -cp "$T/jetifier/*" scripts/Jetify.java 2>/dev/null "$a" $T/aar/$n-jetified.aar
                a=$T/aar/$n-jetified.aar ;;
        esac
        mkdir -p $T/aar/$n && unzip -qo "$a" -d $T/aar/$n
        for j in $T/aar/$n/classes.jar $T/aar/$n/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 2>/dev/null || true; fi
        done
    done
    touch $T/aar/.done
fi

res=() pkgs=()
for d in $T/aar/*/; do
    [ -f "$d/AndroidManifest.xml" ] || continue
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); pkgs+=("$p"); fi
done
rm -rf $T/generated-sources/r $T/generated-sources/r-app && mkdir -p $T/generated-sources/r $T/generated-sources/r-app
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $FW -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/generated-sources/r-app/com/zalmerel/hiroyuki2/radiko
mv $T/generated-sources/r/com/zalmerel/hiroyuki2/radiko/R.java $T/generated-sources/r-app/com/zalmerel/hiroyuki2/radiko/

rm -rf $T/src && mkdir -p $T/src
cp -r src/main/java/. stubs/. $T/src/

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalmerel.hiroyuki2.radiko
P
