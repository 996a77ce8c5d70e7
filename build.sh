#!/bin/bash
# Android side of the Maven build (called by pom.xml): unpacks the support-library AARs onto the
# class path, compiles the manifest and resources with Debian's aapt (R classes and the resource
# package Robolectric loads) and builds the JNI libraries with gcc.
set -e
T=$1 FW=$2 JH=$3
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/native"
res=() pkgs=com.zentalia.lpvr
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  d=$T/aar/x/$(basename "$a" .aar) out=$T/classes
  case $a in */aar/test/*) out=$T/test-classes ;; esac
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  if [ "$out" = "$T/classes" ] && [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FW" -J "$T/generated-sources/aapt" --extra-packages "$pkgs" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.selnevex
P
# JNI libraries: src/main/c/<lib>.c and stubs/native/<lib>.c become lib<lib>.so
for c in src/main/c/*.c stubs/native/*.c; do
  [ -f "$c" ] || continue
  n=$(basename "$c" .c) libs=$(sed -n 's|^// link: ||p' "$c")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/lib$n.so" "$c" $libs
done
