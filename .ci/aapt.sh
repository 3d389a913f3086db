#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and links every
# resource with Debian's aapt2 against framework-res.apk. The app keeps its own checked-in R.java;
# only the libraries' R classes are generated.
set -euo pipefail
AARS=$1; TARGET=$2; FRAMEWORK=$3; BASE=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$AARS/x" "$TARGET/classes" "$TARGET/generated-sources/r"
links=(); packages=()
for aar in "$AARS"/files/*.aar; do
  name=$(basename "$aar" .aar); dir=$AARS/x/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # The -v31 and later resource folders only hold dynamic colours that API 29's framework lacks.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} + 2>/dev/null || true
  fi
  if [ ! -f "$TARGET/classes/.$name" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$TARGET/classes"
    done
    touch "$TARGET/classes/.$name"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$dir.zip" ] || aapt2 compile --dir "$dir/res" -o "$dir.zip"
    links+=(-R "$dir.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir "$BASE/src/main/res" -o "$AARS/app.zip"
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt2 link -o "$TARGET/resources.ap_" -I "$FRAMEWORK" --manifest "$BASE/src/main/AndroidManifest.xml" \
  --auto-add-overlay --java "$TARGET/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${links[@]}" -R "$AARS/app.zip" "${assets[@]}"
rm -f "$TARGET/generated-sources/r/com/brametra/wanflow/R.java"
