#!/bin/sh
# Puts the classes of the aar dependencies on the class path, makes R and the resource apks with
# aapt and builds the engine stand-in. Run by Maven in generate-sources, from the project's root; $1 is the JDK's home.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native $T/aar-res
EXTRA=""
for aar in $T/aar/*.aar; do
    unzip -qo "$aar" classes.jar -d $T/aar-tmp 2>/dev/null && unzip -qo $T/aar-tmp/classes.jar -d $T/classes
    rm -rf $T/aar-tmp
    case "$aar" in
        */work-runtime-*)
            rm -rf $T/aar-res/work && unzip -qo "$aar" 'res/*' -d $T/aar-res/work
            EXTRA="-S $T/aar-res/work/res --extra-packages androidx.work";;
    esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $EXTRA \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
# Robolectric reads the app's package from an apk: the test app's, with its manifest (src/test).
aapt package -f --auto-add-overlay -M src/test/AndroidManifest.xml -S src/main/res $EXTRA \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/test-resources.ap_
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o $T/native/libAVsonicboom.so stubs/native/*.c -lm
