#!/bin/sh
# Run by Maven (exec-maven-plugin) after copy-dependencies has put the AARs in target/aar.
# Unpacks each AAR, puts its classes on the class path (target/classes), and links the app's
# and the AARs' resources in one aapt run: R for the app and each AAR's package, and the
# resources apk that Robolectric reads through com/android/tools/test_config.properties.
set -e
cd target
res=""
pkgs=""
for a in aar/*.aar; do
    d=${a%.aar}
    rm -rf $d
    unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
        if [ -f $j ]; then unzip -qo $j -d classes; fi
    done
    if [ -d $d/res ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
rm -rf r
mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J r -F app.ap_
javac -nowarn -d classes $(find r -name R.java)
mkdir -p classes/com/android/tools
cat > classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(cd ..; pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/app.ap_
android_custom_package=com.jalsarel.mygirlfriend
PROPS
