#!/usr/bin/env bash
# Build step (run by the pom): puts the classes of the AARs that maven-dependency-plugin copied to target/aars
# into target/classes, and makes the library R classes and target/resources.ap_ with aapt (Robolectric reads both).
set -euo pipefail
t=target; rm -rf $t/aar $t/gen; mkdir -p $t/aar $t/gen $t/classes
args=(); pkgs=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar); unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt 10 knows API 29: drop android:lStar (API 31), and write ids in the form it reads.
    find "$d/res" -name '*.xml' -exec sed -i -E '/android:lStar/d; s#<id name="([^"]+)" ?/>#<item name="\1" type="id"/>#g' {} +
    args+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
IFS=:; aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" --extra-packages "${pkgs[*]}" -J $t/gen -F $t/resources.ap_
unset IFS; javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
