#!/bin/bash
# The Android build steps that Maven lacks; run by exec-maven-plugin (see pom.xml).
#   classes:   unpack the AARs (copied by maven-dependency-plugin into target/aar/{main,test}) and put their
#              classes on the class path: main AARs into target/classes, test-only AARs into target/test-classes.
#   resources: package src/main/res + every AAR's res with Debian's aapt into target/android/resources.ap_,
#              check the checked-in R.java ids, compile the libraries' R classes into target/test-classes
#              and point Robolectric at the result (com/android/tools/test_config.properties).
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
export LC_ALL=C
cd "$(dirname "$0")/.."
T=target AAR=target/aar FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)

classes() {
  for a in $(find "$AAR/$1" -name '*.aar' 2>/dev/null); do rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
  local jars=$(find "$AAR/$1" \( -name classes.jar -o -path '*/libs/*.jar' \) 2>/dev/null | sort)
  # One class directory holds all AARs, so two jars must not bring the same Kotlin module file.
  local dup=$(for j in $jars; do unzip -Z1 "$j" | grep '\.kotlin_module$' || true; done | sort | uniq -d)
  [ -z "$dup" ] || { echo "kotlin_module clash: $dup" >&2; exit 1; }
  mkdir -p "$2"
  for j in $jars; do unzip -qo "$j" -d "$2"; done
}

resources() {
  local out=$T/android; rm -rf "$out"; mkdir -p "$out/res" "$out/r"
  local args=(-S src/main/res) pkgs=()
  for d in $(find "$AAR" -name AndroidManifest.xml -printf '%h\n' | sort); do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      local copy=$out/res/$(echo "${d#$AAR/}" | tr / _)
      cp -r "$d/res" "$copy"
      # aapt (v1) lacks the <id/> shorthand of aapt2, and Debian's framework (API 29) lacks android:lStar (API 31).
      { grep -rlE '<id |android:lStar' "$copy" || true; } | xargs -r sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar" *\/>/d'
      args+=(-S "$copy")
    fi
    # Libraries with resources look them up through their own R class.
    if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
  done
  [ -d src/main/assets ] && args+=(-A src/main/assets)
  # Debian's framework (API 29) lacks android:dataExtractionRules (API 31) and android:localeConfig (API 33):
  # aapt links a copy without them, while Robolectric reads the whole manifest.
  sed -E '/android:(dataExtractionRules|localeConfig)=/d' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" -I "$FRAMEWORK" "${args[@]}" \
    -F "$out/resources.ap_" -J "$out/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  # The checked-in R.java must hold the ids aapt assigned (src/main/res/values/public.xml pins them).
  local app_r=$out/r/${PKG//.//}/R.java
  ids() { awk '/ class [A-Za-z_]+/ {for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1)}
    /static (final )?int [A-Za-z0-9_]+ *= *0x/ {l = $0; sub(/^[^=]*static (final )?int /, "", l); sub(/;.*/, "", l); gsub(/ /, "", l); print c "." l}' "$1" | sort -t= -k1,1; }
  local bad=$(join -t= -a1 -e MISSING -o 0,1.2,2.2 <(ids "src/main/java/${PKG//.//}/R.java") <(ids "$app_r") | awk -F= '$2 != $3')
  [ -z "$bad" ] || { echo "R.java ids differ from aapt's (name=checked-in=aapt):"; echo "$bad"; exit 1; } >&2
  rm "$app_r"
  "$JAVA_HOME/bin/javac" -nowarn -d "$T/test-classes" $(find "$out/r" -name R.java)
  mkdir -p "$T/test-classes/com/android/tools"
  cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=$PKG
PROPS
}

case "${1:-}" in
  classes) classes main "$T/classes"; classes test "$T/test-classes" ;;
  resources) resources ;;
  *) echo "usage: $0 classes|resources" >&2; exit 2 ;;
esac
