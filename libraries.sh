# Unpacks the Android libraries (AARs too) into target/classes and makes R for them and the app with aapt.
set -e
t=target s=target/classes/META-INF/services
rm -rf $t/a $t/classes;mkdir -p $t/a $s $t/g
for f in $(java -cp "$1" coursier.cli.Coursier fetch -q -A aar,jar --reconciliation '*:*:relaxed' --enable-dependency-overrides=false -E org.jetbrains.compose.foundation:foundation-android \
 androidx.navigation:navigation-compose-android:2.10.0 androidx.compose.material3:material3-android:1.5.0 \
 androidx.compose.material:material-icons-extended-android:1.7.8 androidx.paging:paging-compose-android:3.5.0 \
 io.coil-kt.coil3:coil-compose-android:3.6.3 io.coil-kt.coil3:coil-network-okhttp-android:3.6.3 io.ktor:ktor-client-okhttp-jvm:3.6.1 \
 io.ktor:ktor-client-content-negotiation-jvm:3.6.1 io.ktor:ktor-serialization-kotlinx-json-jvm:3.6.1 \
 androidx.compose.ui:ui-test-junit4-android:1.12.0 androidx.test.espresso:espresso-core:3.7.0 \
 |awk -F/ '{print $(NF-1),$0}'|sort -rV|cut -d\  -f2);do i=$((i+1)) d=$t/a/$i
 case $f in *.aar)unzip -qo $f -d $d;f=$d/classes.jar;esac
 [ -f $f ]&&unzip -qn $f -d $t/classes&&unzip -qo $f 'META-INF/services/*' -d $d 2>&-||:
done
rm -f $s/*;for f in $t/a/*/META-INF/services/*;do cat $f>>$s/${f##*/};done
rm -rf $t/a/*/res/*-v3[1-9]*
sed -i -e 's/<id /<item type="id" /' -e /android:lStar/d $t/a/*/res/values*/*.xml
aapt p -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(printf ' -S %s' $t/a/*/res) -I /usr/share/android-framework-res/framework-res.apk \
 -F $t/r.ap_ -mJ $t/g --extra-packages $(grep -ho 'package="[^"]*' $t/a/*/AndroidManifest.xml|cut -c10-|tr '\n' :)
javac -nowarn -d $t/classes $(find $t/g -name R.java)
