#!/usr/bin/env bash
# Build step (called by pom.xml): unpacks the AARs that Maven copied, puts their classes on the
# class path and links the app's resources with theirs through Debian's aapt, so that Robolectric
# finds them. Argument: the build folder (target).
set -euo pipefail
t=$1
fw=/usr/share/android-framework-res/framework-res.apk
x=$t/aar-x
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=(-S src/main/res)
pkgs=()
for aar in $(find "$t/aars" -name '*.aar' | sort); do
  d=$x/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  case "$aar" in */aars/test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads neither <id name=...> nor the newer android:lStar attribute.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R.java is the one in src/main/java, whose ids res/values/public.xml pins.
rm -f "$t/generated-sources/r/de/dalremex/droid/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=de.dalremex.droid
EOF
