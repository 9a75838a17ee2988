/* Stand-in for the table handler library fullbit.dll (not the real one): funcadd_ASL registers one
   handler, "tab", that reads and writes .tab text files through the TableInfo callbacks. The
   structs follow AMPLExports, TableInfo and DBCol in sampl.lang.asl field by field. */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct DBCol { double *dval; char **sval; } DBCol;
typedef struct TableInfo TableInfo;
struct TableInfo {
	int (*AddRows)(TableInfo *, DBCol *, long);
	char *tname, **strings, **colnames;
	DBCol *cols;
	char *Missing, *Errmsg;
	void *Vinfo, *TMI;
	int nstrings, arity, ncols, flags;
	long nrows;
	void *Private, *Lookup, *AdjustMaxrows, *ColAlloc;
	long maxrows;
};
typedef struct AmplExports AmplExports;
typedef int (*DbFunc)(AmplExports *, TableInfo *);
struct AmplExports { /* only the members up to Add_table_handler */
	void *StdErr, *Addfunc;
	long ASLdate;
	void *Fprintf, *Printf, *Sprintf, *VfprintF, *VsprintF, *Strtod, *Crypto, *asl, *AtExit, *AtReset, *Tempmem;
	void (*Add_table_handler)(DbFunc, DbFunc, char *, int, void *);
};

static char msg[4200], name[4096], *p;

static int fail(TableInfo *TI, const char *fmt, const char *s) {
	snprintf(msg, sizeof msg, fmt, TI->tname, s);
	TI->Errmsg = msg;
	return 2; /* DB_Error */
}

/* The first string ending in .tab, else the first string with .tab added. */
static char *fname(TableInfo *TI) {
	int i;
	size_t n;
	for (i = 0; i < TI->nstrings; i++)
		if ((n = strlen(TI->strings[i])) > 4 && !strcmp(TI->strings[i] + n - 4, ".tab"))
			return TI->strings[i];
	snprintf(name, sizeof name, "%s.tab", TI->strings[0]);
	return name;
}

/* Next token of the text at p, ended in place; quoted ('...' or "...", the quote doubled inside)
   sets *q. */
static char *token(int *q) {
	char *s, *d, c;
	while (isspace((unsigned char)*p))
		p++;
	if (!*p)
		return 0;
	c = *p;
	if ((*q = c == '\'' || c == '"')) {
		for (s = d = ++p; *p && (*p != c || p[1] == c); *d++ = *p++)
			if (*p == c)
				p++;
		if (*p)
			p++;
		*d = 0;
		return s;
	}
	for (s = p; *p && !isspace((unsigned char)*p); p++)
		;
	if (*p)
		*p++ = 0;
	return s;
}

static int tab_read(AmplExports *ae, TableInfo *TI) {
	char *f = fname(TI), *text, **v, *q, *end;
	FILE *in = fopen(f, "rb");
	long len, n = 0, nrows, r;
	int k, d, nc = TI->arity + TI->ncols, c, j, *col, rc;
	DBCol *cols;
	if (!in)
		return fail(TI, "table %s: cannot open %s", f);
	fseek(in, 0, SEEK_END);
	len = ftell(in);
	rewind(in);
	p = text = malloc(len + 1);
	text[fread(text, 1, len, in)] = 0;
	fclose(in);
	v = malloc((len / 2 + 2) * sizeof *v);
	q = malloc(len / 2 + 2);
	while ((v[n] = token(&c)))
		q[n++] = c;
	rc = n < 3 || strcmp(v[0], "ampl.tab") || sscanf(v[1], "%d", &k) != 1 || sscanf(v[2], "%d", &d) != 1
		|| k < 0 || d < 0 || k + d == 0 || n < 3 + k + d || (n - 3 - k - d) % (k + d);
	if (rc)
		rc = fail(TI, "table %s: %s is not a .tab file (ampl.tab K N, column names, rows)", f);
	col = malloc(nc * sizeof *col);
	for (c = 0; !rc && c < nc; c++) {
		for (j = 0; j < k + d && strcmp(v[3 + j], TI->colnames[c]); j++)
			;
		if (j == k + d)
			rc = fail(TI, "table %s: no column %s in the file", TI->colnames[c]);
		col[c] = 3 + j;
	}
	if (!rc) {
		nrows = (n - 3 - k - d) / (k + d);
		cols = malloc(nc * sizeof *cols);
		for (c = 0; c < nc; c++) {
			cols[c].dval = malloc((nrows + 1) * sizeof(double));
			cols[c].sval = malloc((nrows + 1) * sizeof(char *));
			for (r = 0; r < nrows; r++) {
				j = col[c] + (k + d) * (r + 1);
				cols[c].dval[r] = q[j] ? 0 : strtod(v[j], &end);
				cols[c].sval[r] = q[j] || *end || end == v[j] ? v[j] : 0;
			}
		}
		if (TI->AddRows(TI, cols, nrows))
			rc = TI->Errmsg ? 2 : fail(TI, "table %s: %s: rows not accepted", f);
		for (c = 0; c < nc; c++)
			free(cols[c].dval), free(cols[c].sval);
		free(cols);
	}
	free(col), free(q), free(v), free(text);
	return rc;
}

static int tab_write(AmplExports *ae, TableInfo *TI) {
	char *f = fname(TI), *s, b[32];
	FILE *out = fopen(f, "w");
	int nc = TI->arity + TI->ncols, c;
	long r;
	double x;
	if (!out)
		return fail(TI, "table %s: cannot write %s", f);
	fprintf(out, "ampl.tab %d %d\n", TI->arity, TI->ncols);
	for (c = 0; c < nc; c++)
		fprintf(out, "%s%c", TI->colnames[c], c + 1 < nc ? '\t' : '\n');
	for (r = 0; r < TI->nrows; r++)
		for (c = 0; c < nc; c++) {
			s = TI->cols[c].sval ? TI->cols[c].sval[r] : 0;
			if (s && s != TI->Missing) {
				putc('\'', out);
				for (; *s; putc(*s++, out))
					if (*s == '\'')
						putc('\'', out);
				putc('\'', out);
			} else if (TI->cols[c].dval) {
				x = TI->cols[c].dval[r];
				snprintf(b, sizeof b, "%.15g", x);
				if (strtod(b, 0) != x) /* shortest text that reads back the same */
					snprintf(b, sizeof b, "%.17g", x);
				fputs(b, out);
			} else
				putc('.', out);
			putc(c + 1 < nc ? '\t' : '\n', out);
		}
	return fclose(out) ? fail(TI, "table %s: cannot write %s", f) : 0;
}

void funcadd_ASL(AmplExports *ae) {
	ae->Add_table_handler(tab_read, tab_write, "tab\n"
		"Text files in the .tab format. The file is the first string of the table declaration\n"
		"ending in .tab (else that string with .tab added; by default <table name>.tab). Its first\n"
		"line is 'ampl.tab K N' (K key columns, N data columns), the next line names the columns,\n"
		"and each further line holds one row. A value is a number or a string; strings in quotes\n"
		"('...' or \"...\") stay strings even when they look like numbers.\n", 0, 0);
}
