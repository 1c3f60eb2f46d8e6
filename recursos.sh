#!/usr/bin/env bash
# Paso de la compilación (pom.xml, generate-sources): abre los AAR que copió Maven,
# deja sus clases en target/classes (las de prueba en target/test-classes) y arma
# los recursos con aapt. R.java de la app queda como está: aapt solo escribe los R
# de las bibliotecas, con ids que calzan con el APK.
set -eu
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/aar-x $t/r $t/classes $t/test-classes/com/android/tools
res=() paquetes=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  destino=$t/classes
  case $a in *monitor-*|*espresso-*) destino=$t/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $destino; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 no acepta <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets -J $t/r -F $t/recursos.apk \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${paquetes[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name '*.java')

# Dónde Robolectric encuentra el manifiesto, los assets y el APK de recursos.
cat > $t/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/recursos.apk
android_custom_package=cl.dalnotec.cocina
FIN
