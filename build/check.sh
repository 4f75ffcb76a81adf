#!/bin/bash
# Staging check. With a Maven log as $1, compares the files that have compile errors in it with
# build/pending-sources.txt; with no argument, compiles first (into $BUILD_DIR, default target).
# Fails when a file off the list has errors, or a listed file has none (take it off the list).
cd "$(dirname "$0")/.."
ROOT="$(pwd)"
LOG="$1"
if [ -z "$LOG" ]; then
    LOG="$(mktemp)"
    mvn -B -q -o compile -DbuildDir="${BUILD_DIR:-$ROOT/target}" > "$LOG" 2>&1 || mvn -B -q compile -DbuildDir="${BUILD_DIR:-$ROOT/target}" > "$LOG" 2>&1
fi
grep -E '^\[ERROR\] /.*\.java:\[' "$LOG" | sed -E 's/^\[ERROR\] ([^:]+\.java):.*/\1/' | sed "s|^$ROOT/||" | sort -u > "$LOG.files"
sort -u build/pending-sources.txt | grep -v '^#' | grep . > "$LOG.pending"
NEW="$(comm -23 "$LOG.files" "$LOG.pending")"
CLEAN="$(comm -13 "$LOG.files" "$LOG.pending")"
echo "files with errors: $(wc -l < "$LOG.files"), listed as pending: $(wc -l < "$LOG.pending")"
rc=0
if [ -n "$NEW" ]; then echo "ERRORS IN FILES OFF THE PENDING LIST:"; echo "$NEW"; rc=1; fi
if [ -n "$CLEAN" ]; then echo "LISTED BUT NOW CLEAN (take them off build/pending-sources.txt):"; echo "$CLEAN"; rc=1; fi
[ -z "$1" ] && [ -n "$NEW" ] && grep -F -f <(echo "$NEW") "$LOG" | head -100
exit $rc
