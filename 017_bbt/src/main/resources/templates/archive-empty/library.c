/* $(project) */

int $(safe_project)_version(void)
{
    return 1;
}
