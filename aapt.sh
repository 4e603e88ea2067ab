#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path, makes R.java and the resource table with Debian's aapt, and tells Robolectric where
# the manifest and the resources are. Run by maven-antrun-plugin in target/.
# Arguments: project folder, framework-res.apk, R.java folder, resource table (.ap_).
set -e
base=$1 framework=$2 rdir=$3 apk=$4
mkdir -p aar classes test-classes/com/android/tools "$rdir"
res=""
for scope in compile test; do
  for f in aars/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=aar/$(basename "$f" .aar)
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "../../$f")
    if [ $scope = test ]; then out=test-classes; else out=classes; fi
    if [ -f "$d/classes.jar" ]; then (cd $out && jar xf "../$d/classes.jar"); fi
    if [ $scope = compile ] && [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  done
done
aapt package -f -m --auto-add-overlay --extra-packages androidx.appcompat:androidx.core \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I "$framework" -J "$rdir" -F "$apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$apk" > test-classes/com/android/tools/test_config.properties
