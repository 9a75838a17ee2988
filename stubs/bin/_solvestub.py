# Shared by the solver stand-ins nlsolve and fortsp (a stand-in, not a solver): writes the problem
# as free MPS, has glpsol (Debian's glpk-utils) solve it and writes the text .sol.
import math, os, subprocess, tempfile
INF = float('inf')


def write_sol(path, msg, r, y, x):
    if float(os.environ.get('solver_msg', 1)):
        print(msg)
    with open(path, 'w') as f:
        f.write('%s\n\nOptions\n3\n1\n1\n0\n%d\n%d\n%d\n%d\n' % (msg, len(y), len(y), len(x), len(x)))
        f.writelines('%r\n' % (v + 0.0) for v in y + x)  # -0.0 becomes 0.0
        f.write('objno 0 %d\n' % r)


def solve(prog, sol, rows, lb, ub, isint, obj, cols, mx, const=0.0):
    # rows: (lo, hi) per constraint; the rest per column, cols[j] listing (row, coef)
    y, x, s, out = [0.0] * len(rows), [0.0] * len(lb), 's ? 0 0 u u 0'.split(), 'NO PRIMAL'
    keep = [i for i, b in enumerate(rows) if b != (-INF, INF)]  # free rows are left out: dual 0
    L, R, B = ['NAME P\nROWS\n N OBJ'], ['RHS'], ['RANGES']  # B: ranges, then bounds
    for i in keep:
        lo, hi = rows[i]
        t = 'E' if lo == hi else 'L' if lo == -INF else 'G'
        L.append(' %s R%d' % (t, i))
        R.append(' B R%d %r' % (i, hi if t == 'L' else lo))
        B += [' B R%d %r' % (i, hi - lo)] if t == 'G' and hi < INF else []
    L.append('COLUMNS')
    B.append('BOUNDS')
    # glpsol takes whole bounds only on an integer column: the lower rounds up, the upper down
    lb = [float(math.ceil(v)) if i and abs(v) < INF else v for v, i in zip(lb, isint)]
    ub = [float(math.floor(v)) if i and abs(v) < INF else v for v, i in zip(ub, isint)]
    for j, (lo, hi) in enumerate(zip(lb, ub)):
        c = [' X%d OBJ %r' % (j, obj[j])] + [' X%d R%d %r' % (j, i, a) for i, a in cols[j]
                                             if rows[i] != (-INF, INF)]
        L += [" M 'MARKER' 'INTORG'"] + c + [" M 'MARKER' 'INTEND'"] if isint[j] else c
        B += [' FX B X%d %r' % (j, lo)] if lo == hi else [
            ' MI B X%d' % j if lo == -INF else ' LO B X%d %r' % (j, lo),
            ' PL B X%d' % j if hi == INF else ' UP B X%d %r' % (j, hi)]
    with tempfile.TemporaryDirectory() as d:
        f, w = d + '/p.mps', d + '/p.raw'
        with open(f, 'w') as o:
            o.write('\n'.join(L + R + B + ['ENDATA\n']))
        if all(a <= b for a, b in rows + list(zip(lb, ub))):  # glpsol rejects crossed bounds
            out = subprocess.run(['glpsol', '--freemps', f, '--max' if mx else '--min', '-w', w],
                                 stdout=subprocess.PIPE, universal_newlines=True).stdout
        for t in (l.split() for l in open(w)) if os.path.exists(w) else ():
            if t[0] == 's':
                s = t
            elif t[0] in 'ij':  # row k of glpsol (its objective row removed) is keep[k - 1]
                v, u = (float(t[-2]), float(t[-1])) if len(t) > 3 else (float(t[2]), 0.0)
                if t[0] == 'j':
                    x[int(t[1]) - 1] = v
                else:
                    y[keep[int(t[1]) - 1]] = u
    if s[1] == 'mip' and s[4] == 'o':  # for duals, solve the LP with the integers fixed at the optimum
        fx = [[round(v) if i else b for v, i, b in zip(x, isint, B)] for B in (lb, ub)]
        return solve(prog, sol, rows, *fx, [False] * len(x), obj, cols, mx, const)
    if s[1] == 'bas' and s[4:6] == ['f', 'f']:
        r, msg = 0, 'optimal solution; objective %.12g' % (float(s[-1]) + const)
    elif 'NO PRIMAL' in out or 'NO INTEGER' in out or s[4] == 'n':
        r, msg = 200, 'infeasible problem'
    elif 'UNBOUNDED' in out or 'NO DUAL FEASIBLE' in out:
        r, msg = 300, 'unbounded problem'
    else:
        r, msg = 500, 'glpsol failed: ' + (out.strip().splitlines() or ['?'])[-1]
    write_sol(sol, prog + ': ' + msg, r, y, x)
