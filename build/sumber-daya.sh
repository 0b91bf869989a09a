#!/usr/bin/env bash
# Dijalankan Maven pada generate-sources. Membongkar AAR (kelasnya ke target/classes), menautkan
# sumber daya aplikasi, Capacitor dan AAR dengan aapt Debian menjadi target/resources.ap_ beserta
# R tiap paket, lalu menulis konfigurasi yang dibaca Robolectric.
set -euo pipefail
capacitor=$1
t=$PWD/target
rm -rf "$t/aar-isi" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar-isi" "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"

res=()
paket=()
for aar in "$t"/aar/*.aar; do
    d=$t/aar-isi/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    paket+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    [ -d "$d/res" ] || continue
    res+=(-S "$d/res")
    # aapt v1 tidak mengenal <id name="x"/> dan android:lStar (API 31).
    [ ! -f "$d/res/values/values.xml" ] || sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' \
        -e '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"
done

cp -r src/main/assets/. "$capacitor/assets/." "$t/assets/"
# Jenis microphone|camera (API 30) tidak dikenal framework-res Android 10; Robolectric membaca
# manifes aslinya.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f --auto-add-overlay --non-constant-id -m \
    -M "$t/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$capacitor/res" "${res[@]}" -A "$t/assets" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${paket[*]}")"

# android:lStar (0x01010647) dikembalikan ke ColorStateListItem pada tempat urutnya, sesudah
# android:alpha; indeks sesudahnya bergeser satu.
find "$t/generated-sources/r" -name R.java -exec perl -0pi -e '
    s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f, )/${1}0x01010647, /;
    s/(ColorStateListItem_(alpha|lStar) = )(\d+)/$1.($3+1)/ge;
    s/(\n(\s*)public static int ColorStateListItem_android_alpha = 1;)/$1\n$2public static int ColorStateListItem_android_lStar = 2;/;
' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
EOF
