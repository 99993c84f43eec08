#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, resources and assets for aapt),
# then compiles the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and the libraries' R classes into target/classes.
# Usage: android-build.sh <dependency files, ':'-separated>  (run by maven-antrun-plugin)
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
out=target/android
rm -rf "$out" target/r
mkdir -p "$out/aars" "$out/ids/values" target/classes target/r

res_args=() asset_args=() packages=()
IFS=: read -ra deps <<< "$1"
for dep in "${deps[@]}"; do
  [[ "$dep" == *.aar ]] || continue
  dir="$out/aars/$(basename "$dep" .aar)"
  unzip -qo "$dep" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/> and formats on android: attributes inside a styleable
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    res_args+=(-S "$dir/res")
  fi
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# aapt v1 wants every @+id declared before a layout refers to it with @id
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$out/aars" --include='*.xml' 2>/dev/null \
    | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$out/ids/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -S "$out/ids" "${asset_args[@]}" \
  -F target/resources.ap_ -m -J target/r --extra-packages "$extra"

# The committed R.java is the app's R; the libraries' R classes are compiled here
rm -f target/r/com/zalvara/mobilepdf/R.java
find target/r -name R.java > "$out/r-sources.txt"
javac -nowarn -d target/classes @"$out/r-sources.txt"
