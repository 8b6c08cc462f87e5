#!/usr/bin/env python3
"""Rewrites an unpacked AAR's res folder so that Android 10's aapt (Debian) reads it."""
import os, re, subprocess, sys

res = sys.argv[1]
FW = "/usr/share/android-framework-res/framework-res.apk"
cache = os.path.join(os.path.dirname(os.path.dirname(os.path.dirname(res))), "framework-attrs.txt")
if not os.path.exists(cache):
    out = subprocess.run(["aapt", "dump", "resources", FW], capture_output=True, text=True).stdout
    names = sorted(set(re.findall(r"android:attr/([A-Za-z0-9_]+)", out)))
    open(cache, "w").write("\n".join(names))
framework = set(open(cache).read().split())

files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
        macros[name] = value.strip()

missing = set()
for f in files:
    text = open(f, encoding="utf-8").read()
    new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), new)
    new = re.sub(r"<id name=", '<item type="id" name=', new)
    new = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
    new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
    if os.path.basename(os.path.dirname(f)).startswith("layout"):
        new = new.replace('"@id/', '"@+id/')
    def local(m):
        if m.group(1) in framework:
            return m.group(0)
        missing.add(m.group(1))
        return '<attr name="android_%s"' % m.group(1)
    new = re.sub(r'<attr name="android:([A-Za-z0-9_]+)"', local, new)
    if new != text:
        open(f, "w", encoding="utf-8").write(new)
if missing:
    os.makedirs(os.path.join(res, "values"), exist_ok=True)
    with open(os.path.join(res, "values", "android-missing-attrs.xml"), "w") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for n in sorted(missing):
            out.write('  <attr name="android_%s" format="float"/>\n' % n)
        out.write("</resources>\n")
