#!/usr/bin/env bash
# Developer check for the Kotlin files: copies the tree to OUTDIR and runs only the Kotlin compile
# there (over all Java sources), printing kotlinc's errors. Usage: build/check-kotlin.sh [outdir]
set -uo pipefail
cd "$(dirname "$0")/.."
OUT=${1:-/tmp/check-kotlin-$$}
rm -rf "$OUT"; mkdir -p "$OUT"
tar --exclude=./target --exclude=./.git -cf - . | (cd "$OUT" && tar xf -)
mkdir -p "$OUT/target"; cp -r target/aar target/aars target/classes "$OUT/target/" 2>/dev/null
cd "$OUT" && mvn -B -q -o process-sources -Dkotlin.phase=process-sources 2>&1 | grep -E '^\[(ERROR|WARNING)\].*\.kt' | sed "s#$OUT/##"
