#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the copied AARs' classes into target/classes
# (test-only AARs into target/test-classes), packs the app's and the libraries' resources with
# Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/generated-sources/r"

unpack() { # aar, class output dir
  local x=$T/aar-res/$(basename "$1" .aar)
  unzip -qo "$1" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$2"
  for j in "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}

res=() pkgs=()
for a in "$T"/aar/*.aar; do
  unpack "$a" "$T/classes"
  x=$T/aar-res/$(basename "$a" .aar)
  [ -d "$x/res" ] || continue
  # aapt1 predates the <id name=".."/> shorthand and android:lStar (API 31).
  find "$x/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$x/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  # These packages' R classes are checked in.
  case $p in com.selvizo.app|androidx.lifecycle.viewmodel.savedstate) ;; *) pkgs+=("$p") ;; esac
done
for a in "$T"/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The checked-in R classes are compiled, not the generated one; their numbers must agree with it.
g=$T/generated-sources/r/com/selvizo/app/R.java
grep -o '[A-Za-z_]* *= *0x[0-9a-f]*' "$g" | tr -d ' ' | sort -u > "$T/r-generated.txt"
rm "$g"
for r in com/selvizo/app/R.java androidx/lifecycle/viewmodel/savedstate/R.java; do
  grep -o '[A-Za-z_]* = [0-9]*' "src/main/java/$r" | while read -r n _ v; do
    if grep -q "^$n=" "$T/r-generated.txt" && ! grep -qx "$(printf '%s=0x%x' "$n" "$v")" "$T/r-generated.txt"; then
      echo "$r: $n is not $v in the packed resources" >&2; exit 1
    fi
  done
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.selvizo.app
EOF
