#!/usr/bin/env bash
# Builds the app and runs its tests:       ./build.sh
# Starts the app under Robolectric:        ./build.sh start [--mock-allowed]
# Maven puts no AAR on a class path, so this fetches the AARs, joins their classes into one jar
# and compiles every resource with aapt before Maven runs.
set -euo pipefail
cd "$(dirname "$0")"

AARS="androidx.activity:activity:1.2.4 androidx.annotation:annotation-experimental:1.0.0
androidx.appcompat:appcompat:1.3.1 androidx.appcompat:appcompat-resources:1.3.1
androidx.arch.core:core-runtime:2.1.0 androidx.cardview:cardview:1.0.0
androidx.coordinatorlayout:coordinatorlayout:1.1.0 androidx.core:core:1.5.0
androidx.cursoradapter:cursoradapter:1.0.0 androidx.customview:customview:1.0.0
androidx.drawerlayout:drawerlayout:1.0.0 androidx.fragment:fragment:1.3.6
androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-livedata:2.0.0
androidx.lifecycle:lifecycle-livedata-core:2.3.1 androidx.lifecycle:lifecycle-runtime:2.3.1
androidx.lifecycle:lifecycle-viewmodel:2.3.1 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.3.1
androidx.loader:loader:1.0.0 androidx.recyclerview:recyclerview:1.1.0 androidx.savedstate:savedstate:1.1.0
androidx.tracing:tracing:1.0.0 androidx.transition:transition:1.2.0
androidx.vectordrawable:vectordrawable:1.1.0 androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0
androidx.viewpager2:viewpager2:1.0.0 com.google.android.gms:play-services-base:18.5.0
com.google.android.gms:play-services-basement:18.4.0 com.google.android.gms:play-services-tasks:18.2.0
com.google.android.gms:play-services-maps:19.0.0 com.google.android.material:material:1.2.1"
TEST_AARS="androidx.test:monitor:1.8.0"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi

aar=target/aar
if [ ! -f $aar/classes.jar ] || [ "$(cat $aar/list 2>/dev/null)" != "$AARS $TEST_AARS" ]; then
    rm -rf $aar && mkdir -p $aar/files $aar/main $aar/test $aar/x
    deps=""
    for a in $AARS $TEST_AARS; do
        IFS=: read -r g n v <<< "$a"
        deps+="<dependency><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>aar</type>"
        deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo "<project><modelVersion>4.0.0</modelVersion><groupId>local.aar</groupId><artifactId>fetch</artifactId>
<version>1</version><packaging>pom</packaging><dependencies>$deps</dependencies></project>" > $aar/pom.xml
    mvn -q -B -f $aar/pom.xml dependency:copy-dependencies -DoutputDirectory=files
    for a in $AARS $TEST_AARS; do
        IFS=: read -r g n v <<< "$a"
        unzip -q -o $aar/files/$n-$v.aar -d $aar/x/$n
        # Debian's aapt does not read <id name="x"/>; this is the same resource in a form it reads
        [ -f $aar/x/$n/res/values/values.xml ] && sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' $aar/x/$n/res/values/values.xml
        kind=main; [[ " $TEST_AARS " == *" $a "* ]] && kind=test
        [ -f $aar/x/$n/classes.jar ] && unzip -q -o $aar/x/$n/classes.jar -d $aar/$kind -x 'META-INF/*'
    done
    jar cf $aar/classes.jar -C $aar/main . && jar cf $aar/test-classes.jar -C $aar/test .
    echo "$AARS $TEST_AARS" > $aar/list
fi

# R classes for the app and each library, and the resource package that Robolectric reads
rm -rf target/aapt && mkdir -p target/aapt/r target/aapt/test-resources/com/android/tools
res="" packages=""
for a in $AARS; do
    IFS=: read -r g n v <<< "$a"
    [ -d $aar/x/$n/res ] && res+=" -S $aar/x/$n/res"
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/x/$n/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I $FRAMEWORK -J target/aapt/r --extra-packages "${packages#:}" -F target/aapt/resources.ap_
cat > target/aapt/test-resources/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/aapt/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.garnovan.android.gpsfakerunning
PROPS

if [ "${1:-}" = start ]; then
    mock=false; [ "${2:-}" = --mock-allowed ] && mock=true
    mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dapp.mockAllowed=$mock
else
    mvn -B test
fi
