#!/usr/bin/env python3
"""Writes <package>/R.java for each AAR with an R.txt, with the final ids of the merged R.txt (as AGP does)."""
import os, re, sys

merged_txt, out_dir, aars = sys.argv[1], sys.argv[2], sys.argv[3:]
merged = {}
for line in open(merged_txt):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    merged[(typ, name)] = (kind, value)
for aar in aars:
    rtxt, manifest = os.path.join(aar, "R.txt"), os.path.join(aar, "AndroidManifest.xml")
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0 or not os.path.exists(manifest):
        continue
    pkg = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    by_type = {}
    for line in open(rtxt):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in merged:
            by_type.setdefault(parts[1], []).append(parts[2])
    path = os.path.join(out_dir, *pkg.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as out:
        out.write("package %s;\n\npublic final class R {\n" % pkg)
        for typ in sorted(by_type):
            out.write("  public static final class %s {\n" % typ)
            for name in by_type[typ]:
                kind, value = merged[(typ, name)]
                out.write("    public static final %s %s = %s;\n" % (kind, name, value))
            out.write("  }\n")
        out.write("}\n")
