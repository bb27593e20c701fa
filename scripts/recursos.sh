#!/usr/bin/env bash
# Run by Maven at generate-sources, after it has copied the AARs into target/aars (app) and
# target/aars-test (app and tests). Unpacks their classes, links src/main/res with their res
# through Debian's aapt into target/recursos.apk for Robolectric, writes the libraries' R
# classes, and makes the hosts file and certificates that point the app at the campus stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/aapt $t/generated-sources/r
mkdir -p $t/aar $t/aapt $t/classes $t/test-classes/com/android/tools

res=()
for aar in $t/aars-test/*.aar; do
    n=$(basename "$aar" .aar)
    d=$t/aar/$n
    unzip -qo "$aar" -d "$d"
    # An AAR that only the tests bring (androidx.test's monitor) goes on the test class path.
    clases=$t/classes
    [ -f $t/aars/$n.aar ] || clases=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $clases
    done
    [ -f $t/aars/$n.aar ] && [ -d "$d/res" ] || continue
    # aapt v1 rejects three things in these res that the newer aapt2 accepts.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
done

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/aapt -F $t/recursos.apk
echo "android_resource_apk=$PWD/$t/recursos.apk" > $t/test-classes/com/android/tools/test_config.properties

# Every resource sits in the app's one package, so each library's R is the app's under its name.
for txt in $t/aar/*/R.txt; do
    [ -s "$txt" ] || continue
    paquete=$(grep -o 'package="[^"]*"' "$(dirname "$txt")/AndroidManifest.xml" | cut -d'"' -f2)
    mkdir -p $t/generated-sources/r/"${paquete//.//}"
    sed "s/^package .*;/package $paquete;/" $t/aapt/R.java > $t/generated-sources/r/"${paquete//.//}"/R.java
done

printf '127.0.0.1 campus-app.example\n127.0.0.1 localhost\n' > $t/hosts
if [ ! -f $t/campus.p12 ]; then
    keytool -genkeypair -keystore $t/campus.p12 -storetype PKCS12 -storepass campus -alias campus \
        -keyalg RSA -validity 3650 -dname CN=campus-app.example -ext SAN=dns:campus-app.example
    keytool -exportcert -keystore $t/campus.p12 -storepass campus -alias campus -file $t/campus.crt
    rm -f $t/campus-confianza.p12
    keytool -importcert -noprompt -keystore $t/campus-confianza.p12 -storetype PKCS12 \
        -storepass campus -alias campus -file $t/campus.crt
fi
