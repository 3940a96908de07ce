"""Rewrites an unpacked AAR's res/ so that Debian's aapt 10 links it (see GUIDE's build facts)."""
import os, re, sys

root = sys.argv[1]
macros = {}
for dirpath, _, files in os.walk(root):
    for f in files:
        if f.endswith('.xml') and os.path.basename(dirpath).startswith('values'):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(dirpath, f), encoding='utf-8').read()):
                macros[m.group(1)] = m.group(2).strip()
for dirpath, _, files in os.walk(root):
    kind = os.path.basename(dirpath)
    for f in files:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(dirpath, f)
        s = o = open(p, encoding='utf-8').read()
        s = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
        s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
        if kind.startswith('values'):
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', s)
            s = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', s)
            s = re.sub(r'<dimen name="([^"]+)">([-\d.]+%p?)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
            s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
        if kind.startswith('layout'):
            s = s.replace('"@id/', '"@+id/')
        s = re.sub(r'\s+android:lStar="[^"]*"', '', s)
        if s != o:
            open(p, 'w', encoding='utf-8').write(s)
