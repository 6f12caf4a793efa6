#!/bin/sh
# Called by the pom (generate-sources): unpack the AARs that maven-dependency-plugin copied to
# target/aars, merge their classes.jar into target/classes (so javac/kotlinc/surefire see them),
# then run aapt on app res + all AAR res -> R.java for every package + resource APK for Robolectric.
set -e
T=target FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES= PKGS=
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename $f .aar); rm -rf $d; mkdir -p $d; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  # aapt2-era syntax that aapt1 rejects: <id name=../> and format= on redeclared android: attrs
  [ -d $d/res ] && RES="$RES -S $d/res" && find $d/res -path '*/values*/*.xml' | xargs -r sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
[ -d src/main/assets ] && RES="$RES -A src/main/assets"  # Robolectric reads assets from the APK too
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I $FW -J $T/generated-sources/r --extra-packages de.blinkt.openvpn${PKGS} -F $T/resources.ap_
B=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.melnovio.meow.netproxy\n' \
  $B/src/main/AndroidManifest.xml $B/$T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
