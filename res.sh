# Run by Maven: links all res/ into target/app.apk for Robolectric; R classes and Capacitor's code go to target/gen.
set -e
cd target
C=../node_modules/@capacitor/android/capacitor/src/main M=../src/main
rm -rf gen res
cp -r $C/java gen
cp -r $M/res .
P=com.getcapacitor.android S=
for a in dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -d $d/res ] && S="$S -S $d/res"
done
sed -i 's/<id name=/<item type="id" name=/; s/"android:lStar"\/>/"android_lStar" format="float"\/>/' dependency/*/res/values/values.xml
# R.java keeps its ids: each field is declared public.
awk 'BEGIN{print "<resources>"} /class/{t=$5} /int/{n=$4; if(t=="style")gsub("_",".",n); print "<public type=\""t"\" name=\""n"\" id=\""substr($6,1,10)"\"/>"} END{print "</resources>"}' $M/java/ru/velvaro/inventory/R.java > res/values/public.xml
aapt package -f -m --auto-add-overlay --custom-package com.getcapacitor.android --extra-packages $P -M $M/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S res -S $C/res $S -A $M/assets -A $C/assets -J gen -F app.apk
T=test-classes/com/android/tools
mkdir -p $T
echo "android_resource_apk=$PWD/app.apk
android_merged_manifest=$PWD/$M/AndroidManifest.xml" > $T/test_config.properties
