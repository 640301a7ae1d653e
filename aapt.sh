#!/bin/sh
# Build step: each AAR in target/aar gives its classes to target/classes, and its resources and
# package to aapt, which makes the R classes and the resource APK that Robolectric reads.
set -e
cd target/aar
for a in *.aar; do mkdir -p $a.d; (cd $a.d; jar xf ../$a classes.jar res AndroidManifest.xml); done
# The old aapt knows <item type="id"/> and not the <id/> form.
sed -i 's/<id name=/<item type="id" name=/' */res/values/values.xml
mkdir -p ../generated-sources/r ../classes
aapt package -f -m --auto-add-overlay -J ../generated-sources/r -M ../../src/main/AndroidManifest.xml \
    -S ../../src/main/res $(for d in */res; do echo -S $d; done) \
    --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml | paste -sd:) \
    -I /usr/share/android-framework-res/framework-res.apk -F ../resources.ap_
cd ../classes
for j in ../aar/*.d/classes.jar; do jar xf $j; done
