"""Adds to the pom's list of built files each file under src/main/java that compiles, together with
all it uses, according to a build/check.sh run: python3 build/includes.py /tmp/check-dir
The list only grows; a file once in stays in."""
import os, re, sys

check = sys.argv[1]
roots = ['src/main/java', 'stubs']
errs = set()
for line in open(os.path.join(check, 'errors.txt'), errors='ignore'):
    m = re.match(r'^(\S+\.java):\d+: error', line)
    if m:
        errs.add(os.path.normpath(m.group(1)))
files = {}
rel = {}
for root in roots:
    for d, _, fs in os.walk(root):
        for f in fs:
            if f.endswith('.java') and not f.endswith('.2.java'):
                p = os.path.join(d, f)
                fq = os.path.relpath(p, root)[:-5].replace('/', '.')
                files[fq] = p
                rel[fq] = os.path.relpath(p, root)

def refs(fq):
    src = open(files[fq], errors='ignore').read()
    pkg = fq.rsplit('.', 1)[0]
    out = set()
    for m in re.finditer(r'import\s+(?:static\s+)?([\w.]+)', src):
        parts = m.group(1).split('.')
        for i in range(len(parts), 0, -1):
            if '.'.join(parts[:i]) in files:
                out.add('.'.join(parts[:i]))
                break
    for t in set(re.findall(r'\b[A-Z]\w*\b', src)):
        if pkg + '.' + t in files:
            out.add(pkg + '.' + t)
    for m in re.finditer(r'\b((?:cz|unnamed|org|com)\.[\w.]*[A-Z]\w*)', src):
        if m.group(1) in files:
            out.add(m.group(1))
    out.discard(fq)
    return out

graph = {fq: refs(fq) for fq in files}
bad = {fq for fq, p in files.items() if os.path.normpath(p) in errs}
changed = True
while changed:
    changed = False
    for fq in files:
        if fq not in bad and graph[fq] & bad:
            bad.add(fq)
            changed = True
good = sorted(rel[fq] for fq in files if fq not in bad)
pom = open('pom.xml').read()
start = pom.index('<!-- BUILD-LIST-START -->')
end = pom.index('<!-- BUILD-LIST-END -->')
current = set(re.findall(r'<include>([^<]+)</include>', pom[start:end]))
lost = [f for f in current if f.replace('/', '.')[:-5] in bad]
if lost:
    print('NOT COMPILING NOW (already in the list):', *lost, sep='\n  ')
allin = sorted((current - set(lost)) | set(good))
block = '<!-- BUILD-LIST-START -->\n' + ''.join(f'            <include>{f}</include>\n' for f in allin) + '            '
pom = pom[:start] + block + pom[end:]
open('pom.xml', 'w').write(pom)
print(f'{len(allin)} files in the build ({len(set(good) - current)} new); {len(bad)} stay out')
