#!/usr/bin/env bash
# Run by the build (pom.xml) after Maven has copied the AARs to target/aar: their classes go into
# target/classes, and Debian's aapt makes the R classes that their code needs and the resource table
# target/app.ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
resources=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # This aapt reads neither <id name="x"/> nor android:lStar, an API 31 attribute.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    resources+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf target/r && mkdir -p target/r
aapt package -f -m --auto-add-overlay -J target/r -M src/main/AndroidManifest.xml "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
