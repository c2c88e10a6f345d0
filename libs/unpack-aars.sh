#!/usr/bin/env bash
# Unpacks each AAR in $1/aars into $1/aar/<name>/ and merges their classes.jar into $1/android-libs.jar.
set -e
target=$1
rm -rf "$target/aar" "$target/classes-merged" && mkdir -p "$target/aar" "$target/classes-merged"
for f in "$target"/aars/*.aar; do
  name=$(basename "$f" .aar)
  unzip -q -o "$f" -d "$target/aar/$name" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true
  if [ -f "$target/aar/$name/classes.jar" ]; then
    unzip -q -o "$target/aar/$name/classes.jar" -d "$target/classes-merged"
  fi
done
rm -rf "$target/classes-merged/META-INF"
# Debian's aapt knows ids only as <item type="id">, not the newer <id> tag
grep -rl '<id ' "$target"/aar/*/res | xargs -r sed -i 's|<id name=|<item type="id" name=|g'
rm -f "$target/android-libs.jar"
(cd "$target/classes-merged" && jar cf "$target/android-libs.jar" .)
